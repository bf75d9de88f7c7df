/*
 * Binds schemes to entity wf_dynconfigscheme and looks them up by process definition, optionally
 * narrowed to the default scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity> implements DynamicConfigSchemeEntityManager {

	public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
		return DynamicConfigSchemeEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_dynconfigscheme";
	}

	@Override
	public List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, boolean onlyDefault) {
		// Every query is bound to the definition's id; with onlyDefault, the isDefault = true
		// condition is joined to this same filter.
		QFilter filter = new QFilter("processDefinitionId", "=", procDefId);
		if (onlyDefault) {
			filter.and("isDefault", "=", true);
		}
		// Uses the fields from getSelectFields and sorts by id, so the schemes come back in
		// ascending id order.
		return findByQueryFilters(new QFilter[] { filter }, getSelectFields(), "id");
	}
}
