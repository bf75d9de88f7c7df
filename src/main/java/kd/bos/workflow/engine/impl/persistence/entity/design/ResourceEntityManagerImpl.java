/*
 * Ties the shared manager to wf_resource and ResourceEntityImpl and adds a batch find by id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity> implements ResourceEntityManager {

	public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ResourceEntity> getManagedEntityClass() {
		return ResourceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_resource";
	}

	@Override
	public List<ResourceEntity> findResourcesByIds(Collection<Long> ids) {
		// Reads every property through getSelectFields, data included, in no set order; ids with
		// no row are simply absent from the list.
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", ids) });
	}
}
