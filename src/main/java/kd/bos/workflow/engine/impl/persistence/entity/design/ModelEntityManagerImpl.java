/*
 * Ties the shared manager to wf_model and ModelEntityImpl; finds, inserts and entity events all
 * come from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

	public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ModelEntity> getManagedEntityClass() {
		return ModelEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_model";
	}

	@Override
	public List<ModelEntity> findModelEntitiesByIds(List<Long> ids, String fields) {
		// Uses the caller's fields instead of getSelectFields, so the entities hold only those
		// fields plus the id, in no set order.
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", ids) }, fields, null);
	}
}
