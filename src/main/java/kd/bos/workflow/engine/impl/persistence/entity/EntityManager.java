package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Creates, finds and stores the entities of one entity type.
 */
public interface EntityManager<T extends Entity> {

	/** A new entity, not yet stored. */
	T create();

	/** The entity wrapping the given object. */
	T create(DynamicObject dynamicObject);

	/** The stored entity with that id, or null. */
	T findById(Long id);

	EntityQueryBuilder<T> createQueryBuilder();

	List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder);

	List<T> findByQueryFilters(QFilter[] filters);

	/** The entities that pass the filters, holding the given fields (and the id), in the given order. */
	List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);

	/**
	 * True when any row passes the filters.
	 */
	boolean exist(QFilter[] filters);

	/**
	 * Insert, update and delete each store one entity; in AbstractEntityManager they also dispatch
	 * its entity event.
	 */
	void insert(T entity);

	void update(T entity);

	void delete(T entity);

	/** Deletes the rows that pass the filters at once, without loading them or dispatching events. */
	void deleteByFilters(QFilter[] filters);
}
