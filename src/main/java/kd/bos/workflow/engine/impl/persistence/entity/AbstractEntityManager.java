package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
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
		// This runs before the subclass constructor body, so getEntityName must return a constant
		// and not read subclass fields.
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
			// Needs an accessible no-argument constructor on the managed class. ModelEntityImpl's
			// constructor builds a fresh wf_model object, which the next line then replaces.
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
		// Loads every select field. Only the first row is used.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public EntityQueryBuilder<T> createQueryBuilder() {
		return new EntityQueryBuilder<>();
	}

	@Override
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder) {
		// The field list is always getSelectFields.
		return findByQueryFilters(queryBuilder.getFilters(), getSelectFields(), queryBuilder.getOrderBy());
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters) {
		return findByQueryFilters(filters, getSelectFields(), null);
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
		// -1 means no row limit.
		return findByQueryFilters(filters, selectFields, orderBy, -1);
	}

	/** As findByQueryFilters, at most top of them (all when top is negative). */
	protected List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy, int top) {
		// Each loaded object gets its own managed-class instance through create.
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
		// Dispatched only after the save returns; a failing save throws before any event goes out.
		dispatchEntityEvent(ActivitiEventType.ENTITY_CREATED, entity);
	}

	@Override
	public void update(T entity) {
		SaveServiceHelper.update(new DynamicObject[] { entity.getDynamicObject() });
		dispatchEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity);
	}

	@Override
	public void delete(T entity) {
		// Deletes by id alone, so fields changed on the entity in memory play no part.
		DeleteServiceHelper.delete(getEntityName(), new QFilter[] { new QFilter("id", "=", entity.getId()) });
		dispatchEntityEvent(ActivitiEventType.ENTITY_DELETED, entity);
	}

	@Override
	public void deleteByFilters(QFilter[] filters) {
		DeleteServiceHelper.delete(getEntityName(), filters);
	}

	protected void dispatchEntityEvent(ActivitiEventType type, T entity) {
		ActivitiEventDispatcher dispatcher = processEngineConfiguration.getEventDispatcher();
		// A null or disabled dispatcher gets no event, and none is built.
		if (dispatcher != null && dispatcher.isEnabled()) {
			dispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(type, entity));
		}
	}

	// -- task centre lists --
	/** One page of a "SELECT TOP (start + limit) ..." query on the workflow database: its rows after the first start. */
	protected DynamicObjectCollection queryPage(String algoKey, String sql, List<Object> params, int start, int limit) {
		// The SQL itself must fetch start + limit rows; this call skips the first start rows and
		// keeps limit. For start 20 and limit 10, the query returns 30 rows and rows 21 to 30 are
		// kept.
		return ORM.create().toPlainDynamicObjectCollection(DB.queryDataSet(algoKey, DBRoute.workflow, sql, params.toArray()), start, limit);
	}

	/** The number a "SELECT count(1) count ..." query on the workflow database gives. */
	protected Long queryCount(String algoKey, String sql, List<Object> params) {
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params.toArray())) {
			// A count(1) query without GROUP BY gives one row even when nothing matches. The
			// DataSet is closed by the try.
			return ds.next().getLong("count");
		}
	}

	/**
	 * The end of a list's WHERE: its table a of the bill type and entity when given, and the
	 * caller's filter; the parameters go to all in their order.
	 */
	protected static String billFilterSql(String billType, String entityNumber, String filterSql, List<Object> params, List<Object> all) {
		StringBuilder sql = new StringBuilder();
		// Every clause starts with " AND", so the result goes after a WHERE that already has a
		// condition. For billType "X", no entity and filterSql "AND a.fstate = ?", it gives " AND
		// a.fbilltype = ? AND a.fstate = ?" with all = [X, state].
		if (WfUtils.isNotEmpty(billType)) {
			sql.append(" AND a.fbilltype = ?");
			all.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			sql.append(" AND a.fentitynumber = ?");
			all.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(filterSql)) {
			// filterSql goes in as given, after one space, so it must bring its own AND.
			sql.append(' ').append(filterSql);
		}
		if (params != null) {
			// The caller's params follow the bill type and entity number, matching the order of
			// the placeholders.
			all.addAll(params);
		}
		return sql.toString();
	}

	/**
	 * One page of a list query on the entity: the rows that pass the filters and the query's own,
	 * holding its fields (all when it names none), in its order (defaultOrderBy when it has none).
	 */
	protected DynamicObjectCollection queryPage(String entityName, EntityQueryParams query, String defaultOrderBy, QFilter... filters) {
		MainEntityQueryParams main = query.getMainEntityQueryParams();
		// An empty order in the query falls back to defaultOrderBy.
		String orderBy = WfUtils.isEmpty(main.getOrderBySql()) ? defaultOrderBy : main.getOrderBySql();
		// Reads start + limit rows and then drops the first start rows, like the SQL page. For
		// start 40 and limit 20, it reads 60 rows to keep rows 41 to 60.
		DataSet ds = QueryServiceHelper.queryDataSet(entityName + ".list", entityName, main.getQueryALLFields(), withQueryFilters(main, filters),
				orderBy, query.getStart() + query.getLimit());
		return ORM.create().toPlainDynamicObjectCollection(ds, query.getStart(), query.getLimit());
	}

	/** The number of the entity's rows that pass the filters and the query's own. */
	protected Long queryCount(String entityName, EntityQueryParams query, QFilter... filters) {
		// Loads the id of every matching row and counts them in memory.
		return (long) QueryServiceHelper.query(entityName, "id", withQueryFilters(query.getMainEntityQueryParams(), filters)).size();
	}

	private static QFilter[] withQueryFilters(MainEntityQueryParams main, QFilter[] filters) {
		// Copied into a new list because Arrays.asList is fixed-size and addAll on it would throw.
		List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
		// The query's own filter is optional; without it only the given filters apply.
		if (main.getQFilter() != null) {
			all.addAll(main.getQFilter());
		}
		return all.toArray(new QFilter[0]);
	}

	// -- the managers the history managers reach --
	protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	protected HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return processEngineConfiguration.getHistoricCompactRelaEntityManager();
	}
}
