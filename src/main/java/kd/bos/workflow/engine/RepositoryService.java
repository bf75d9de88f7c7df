package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.msg.info.MsgTemplateParseResult;

/**
 * The engine's service for models, templates and the entities behind them.
 */
public interface RepositoryService {

	/** The entity with that id of the entity number, with the fields asked, or null. */
	Object findEntityById(Long id, String entityNumber, String selectFields);

	/** A message template parsed on the bill and scope (params: "lang", the language of multi-language values). */
	MsgTemplateParseResult getMsgTemplateParseValuesCmd(String template, DynamicObject bill, VariableScope scope,
			Map<String, Object> params, boolean flag);
}
