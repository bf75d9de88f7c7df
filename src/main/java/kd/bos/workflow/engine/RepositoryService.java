package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The engine's services on its stored entities.
 */
public interface RepositoryService {

	/**
	 * The entities of that entity number that pass the filters, holding the given fields, in the
	 * given order (none when null).
	 */
	<T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy);
}
