package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A workflow job waiting for its due date (entity wf_timerjob), for instance a task's expiry
 * operation.
 */
public interface TimerJobEntity extends AbstractJobEntity {
}
