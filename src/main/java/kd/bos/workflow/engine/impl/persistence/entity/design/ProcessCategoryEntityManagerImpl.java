/*
 * Finds or makes a wf_processcategory row for a parent, an app and a process type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessCategoryEntityManagerImpl extends AbstractEntityManager<ProcessCategoryEntity> implements ProcessCategoryEntityManager {

	public ProcessCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcessCategoryEntity> getManagedEntityClass() {
		return ProcessCategoryEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_processcategory";
	}

	@Override
	public Long getOrCreateCategory(Long parentId, String appId, String processType) {
		// A null parent is both searched and stored as 0, so the first getOrCreateCategory(null,
		// app, type) inserts a row with parentId 0 and a later call finds that row.
		Long parent = parentId == null ? Long.valueOf(0L) : parentId;
		QFilter[] filters = new QFilter[] { new QFilter("parentId", "=", parent), new QFilter("applicationId", "=", appId),
				new QFilter("processType", "=", processType) };
		// Only id is read, ordered by id, so when several rows match, the lowest id is returned.
		List<ProcessCategoryEntity> categories = findByQueryFilters(filters, "id", "id");
		if (!categories.isEmpty()) {
			return categories.get(0).getId();
		}
		ProcessCategoryEntity category = create();
		category.getDynamicObject().set("parentId", parent);
		category.getDynamicObject().set("applicationId", appId);
		category.getDynamicObject().set("processType", processType);
		insert(category);
		// Read after insert, since the id is 0 until the row is saved.
		return category.getId();
	}
}
