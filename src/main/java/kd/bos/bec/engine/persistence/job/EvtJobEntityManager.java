package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of executable jobs, entity evt_job.
 */
public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {

	/** Stores the job; true once it is stored. */
	boolean insertJobEntity(EvtJobEntity job);
}
