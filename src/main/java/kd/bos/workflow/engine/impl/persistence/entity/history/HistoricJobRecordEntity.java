package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * The record of a finished job (entity wf_historicjobrecord), with the job's fields.
 */
public interface HistoricJobRecordEntity extends JobEntity {
}
