/*
 * Binds timer business-event jobs to the generic entity manager under entity evt_timerjob, with
 * class EvtTimerJobEntityImpl. Storage is left to the superclass.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtTimerJobEntityManagerImpl extends AbstractEntityManager<EvtTimerJobEntity> implements EvtTimerJobEntityManager {

	public EvtTimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EvtTimerJobEntity> getManagedEntityClass() {
		return EvtTimerJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Timer jobs are an entity of their own, apart from executable evt_job.
		return "evt_timerjob";
	}
}
