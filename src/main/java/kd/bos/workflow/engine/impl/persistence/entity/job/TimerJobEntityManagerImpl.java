/*
 * Binds timer jobs to entity wf_timerjob and to TimerJobEntityImpl; everything else comes from
 * AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TimerJobEntityManagerImpl extends AbstractEntityManager<TimerJobEntity> implements TimerJobEntityManager {

	/**
	 * Passes the engine configuration up unchanged.
	 */
	public TimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TimerJobEntity> getManagedEntityClass() {
		// The implementation class behind the TimerJobEntity interface.
		return TimerJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_timerjob";
	}
}
