/*
 * Manages dead-letter jobs through the generic entity manager, which creates them as
 * DeadLetterJobEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DeadLetterJobEntityManagerImpl extends AbstractEntityManager<DeadLetterJobEntity> implements DeadLetterJobEntityManager {

	public DeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DeadLetterJobEntity> getManagedEntityClass() {
		return DeadLetterJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// The entity name is fixed, not chosen by separate storage key as the history managers'
		// names are.
		return "wf_deadletterjob";
	}
}
