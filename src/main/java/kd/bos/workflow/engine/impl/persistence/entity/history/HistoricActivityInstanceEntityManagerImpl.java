/*
 * Manages history activity instances with the base manager's operations, pointed at the entity
 * number for the current separate-storage key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity> implements HistoricActivityInstanceEntityManager {

	public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
		return HistoricActivityInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Computed on each call, so the same manager works on whichever storage
		// SeparateStorageType reports as current at that moment.
		return EntityNumberConstant.getHiActInstEntityNumber(SeparateStorageType.getCurrentKey());
	}
}
