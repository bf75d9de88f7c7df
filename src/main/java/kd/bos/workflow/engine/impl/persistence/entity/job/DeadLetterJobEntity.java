package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A workflow job that failed past its retries (table t_wf_deadletterjob).
 */
public interface DeadLetterJobEntity extends AbstractJobEntity {
}
