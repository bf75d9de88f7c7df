/*
 * Binds node templates to entity wf_nodetemplate and NodeTemplateEntityImpl; everything else comes
 * from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class NodeTemplateEntityManagerImpl extends AbstractEntityManager<NodeTemplateEntity> implements NodeTemplateEntityManager {

	/**
	 * Passes the engine configuration up unchanged.
	 */
	public NodeTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends NodeTemplateEntity> getManagedEntityClass() {
		// The implementation class behind the NodeTemplateEntity interface.
		return NodeTemplateEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_nodetemplate";
	}
}
