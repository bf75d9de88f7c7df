/*
 * Binds bill relation models to entity bpm_billrelationmodel and BillRelationModelEntityImpl;
 * everything else comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillRelationModelEntityManagerImpl extends AbstractEntityManager<BillRelationModelEntity> implements BillRelationModelEntityManager {

	public BillRelationModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends BillRelationModelEntity> getManagedEntityClass() {
		// The implementation class behind the BillRelationModelEntity interface.
		return BillRelationModelEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Unlike the wf_ entities beside it, this entity name carries the bpm_ prefix.
		return "bpm_billrelationmodel";
	}
}
