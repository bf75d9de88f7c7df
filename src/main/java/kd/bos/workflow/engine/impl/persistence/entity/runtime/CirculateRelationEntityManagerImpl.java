/*
 * Binds circulate relations to entity wf_circulaterelation and CirculateRelationEntityImpl;
 * everything else comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity> implements CirculateRelationEntityManager {

	/**
	 * Passes the engine configuration up unchanged.
	 */
	public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
		// The implementation class behind the CirculateRelationEntity interface.
		return CirculateRelationEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_circulaterelation";
	}
}
