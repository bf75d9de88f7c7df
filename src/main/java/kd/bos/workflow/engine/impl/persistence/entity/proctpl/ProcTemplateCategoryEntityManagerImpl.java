/*
 * Binds template categories to entity wf_proctplcategory and ProcTemplateCategoryEntityImpl;
 * everything else comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateCategoryEntityManagerImpl extends AbstractEntityManager<ProcTemplateCategoryEntity> implements ProcTemplateCategoryEntityManager {

	/**
	 * Passes the engine configuration up unchanged.
	 */
	public ProcTemplateCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcTemplateCategoryEntity> getManagedEntityClass() {
		// The implementation class behind the ProcTemplateCategoryEntity interface.
		return ProcTemplateCategoryEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_proctplcategory";
	}
}
