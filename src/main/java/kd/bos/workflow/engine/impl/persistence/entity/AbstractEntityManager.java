package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;

/**
 * Stores a manager's entities as DynamicObjects of its entity (getEntityName) through the ORM, in
 * the current transaction. Insert, update and delete dispatch ENTITY_CREATED, ENTITY_UPDATED and
 * ENTITY_DELETED when the event dispatcher is enabled. Each manager adds itself to the configuration
 * under its entity name.
 */
public abstract class AbstractEntityManager<T extends Entity> implements EntityManager<T> {
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		processEngineConfiguration.addEntityManager(getEntityName(), this);
	}

	public abstract Class<? extends T> getManagedEntityClass();

	public abstract String getEntityName();

	/** The fields that finds read: by default every property of the entity. */
	public String getSelectFields() {
		return String.join(",", EntityMetadataCache.getDataEntityType(getEntityName()).getFields().keySet());
	}

	@Override
	public T create() {
		return create(BusinessDataServiceHelper.newDynamicObject(getEntityName()));
	}

	@Override
	public T create(DynamicObject dynamicObject) {
		try {
			T entity = getManagedEntityClass().getDeclaredConstructor().newInstance();
			entity.setDynamicObject(dynamicObject);
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + getManagedEntityClass().getName(), e);
		}
	}

	@Override
	public T findById(Long id) {
		List<T> found = findByQueryFilters(new QFilter[] { new QFilter("id", "=", id) });
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public EntityQueryBuilder<T> createQueryBuilder() {
		return new EntityQueryBuilder<>();
	}

	@Override
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder) {
		return findByQueryFilters(queryBuilder.getFilters(), getSelectFields(), queryBuilder.getOrderBy());
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters) {
		return findByQueryFilters(filters, getSelectFields(), null);
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
		return findByQueryFilters(filters, selectFields, orderBy, -1);
	}

	/** As findByQueryFilters, at most top of them (all when top is negative). */
	protected List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy, int top) {
		DynamicObject[] objects = BusinessDataServiceHelper.load(getEntityName(), selectFields, filters, orderBy, top);
		List<T> entities = new ArrayList<>(objects.length);
		for (DynamicObject object : objects) {
			entities.add(create(object));
		}
		return entities;
	}

	@Override
	public boolean exist(QFilter[] filters) {
		return QueryServiceHelper.exists(getEntityName(), filters);
	}

	@Override
	public void insert(T entity) {
		SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
		dispatchEntityEvent(ActivitiEventType.ENTITY_CREATED, entity);
	}

	@Override
	public void update(T entity) {
		SaveServiceHelper.update(new DynamicObject[] { entity.getDynamicObject() });
		dispatchEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity);
	}

	@Override
	public void delete(T entity) {
		DeleteServiceHelper.delete(getEntityName(), new QFilter[] { new QFilter("id", "=", entity.getId()) });
		dispatchEntityEvent(ActivitiEventType.ENTITY_DELETED, entity);
	}

	@Override
	public void deleteByFilters(QFilter[] filters) {
		DeleteServiceHelper.delete(getEntityName(), filters);
	}

	protected void dispatchEntityEvent(ActivitiEventType type, T entity) {
		ActivitiEventDispatcher dispatcher = processEngineConfiguration.getEventDispatcher();
		if (dispatcher != null && dispatcher.isEnabled()) {
			dispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(type, entity));
		}
	}

	// -- the managers the history managers reach (issue 11) --
	protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	protected HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return processEngineConfiguration.getHistoricCompactRelaEntityManager();
	}
}
