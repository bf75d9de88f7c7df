/*
 * A finished-job record keeps all fields and accessors of JobEntityImpl unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

public class HistoricJobRecordEntityImpl extends JobEntityImpl implements HistoricJobRecordEntity {
}
