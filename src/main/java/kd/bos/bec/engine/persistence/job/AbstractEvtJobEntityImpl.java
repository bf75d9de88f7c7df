package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

/**
 * The fields of a timer or dead-letter business-event job.
 */
public abstract class AbstractEvtJobEntityImpl extends AbstractJobEntityImpl implements AbstractEvtJobEntity {
}
