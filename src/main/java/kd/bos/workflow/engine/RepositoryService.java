package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.msg.info.MsgTemplateParseResult;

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

	/** The entity with that id of the entity number, with the fields asked, or null. */
	Object findEntityById(Long id, String entityNumber, String selectFields);

	/** A message template parsed on the bill and scope (params: "lang", the language of multi-language values). */
	MsgTemplateParseResult getMsgTemplateParseValuesCmd(String template, DynamicObject bill, VariableScope scope,
			Map<String, Object> params, boolean flag);

	/** Saves the bill-subject model: inserts a new one, updates one read before. */
	void saveBillSubject(BillSubjectModelEntity billSubjectModel);
}
