package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;

/**
 * The engine's service for models, templates and its stored entities.
 */
public interface RepositoryService {

	/** The enabled node templates that extend the nodes of the stencil type. */
	List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType);

	/**
	 * The entities of that entity number that pass the filters, holding the given fields, in the
	 * given order (none when null).
	 */
	<T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy);
}
