package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The workflow's executable jobs (entity wf_job).
 */
public interface JobEntityManager extends EntityManager<JobEntity> {
}
