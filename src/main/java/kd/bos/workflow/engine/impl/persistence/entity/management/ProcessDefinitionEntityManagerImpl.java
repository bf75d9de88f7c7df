/*
 * Binds process definitions to entity wf_processdefinition and ProcessDefinitionEntityImpl;
 * everything else comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity> implements ProcessDefinitionEntityManager {

	/**
	 * Passes the engine configuration up unchanged.
	 */
	public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
		// The implementation class behind the ProcessDefinitionEntity interface.
		return ProcessDefinitionEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_processdefinition";
	}
}
