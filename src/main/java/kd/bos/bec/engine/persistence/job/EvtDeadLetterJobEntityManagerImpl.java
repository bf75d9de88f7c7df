/*
 * Binds dead-letter business-event jobs to the generic entity manager by naming entity
 * evt_deadletterjob and class EvtDeadLetterJobEntityImpl. Storage itself is left to the
 * superclass.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtDeadLetterJobEntityManagerImpl extends AbstractEntityManager<EvtDeadLetterJobEntity>
		implements EvtDeadLetterJobEntityManager {

	public EvtDeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EvtDeadLetterJobEntity> getManagedEntityClass() {
		return EvtDeadLetterJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "evt_deadletterjob";
	}
}
