package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and loads timer jobs as evt_timerjob objects.
 */
public interface EvtTimerJobEntityManager extends EntityManager<EvtTimerJobEntity> {

	/** The fields a timer job is read with. */
	String getSelectFields();
}
