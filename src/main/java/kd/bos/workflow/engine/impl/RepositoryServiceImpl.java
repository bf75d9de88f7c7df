package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.msg.info.MsgTemplateParseResult;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Runs the repository's work on the default engine.
 */
public class RepositoryServiceImpl implements RepositoryService {

	/** Entities of wf_hiprocinst and wf_job are found; another entity number is refused. */
	@Override
	public Object findEntityById(Long id, String entityNumber, String selectFields) {
		ProcessEngineConfigurationImpl cfg = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		EntityManager<?> manager;
		if ("wf_hiprocinst".equals(entityNumber)) {
			manager = cfg.getHistoricProcessInstanceEntityManager();
		} else if ("wf_job".equals(entityNumber)) {
			manager = cfg.getJobEntityManager();
		} else {
			throw new WFIllegalArgumentException(String.format("unknown entity [%s]", entityNumber));
		}
		List<?> found = manager.findByQueryFilters(new QFilter[] { new QFilter("id", "=", id) }, selectFields, null);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public MsgTemplateParseResult getMsgTemplateParseValuesCmd(String template, DynamicObject bill, VariableScope scope,
			Map<String, Object> params, boolean flag) {
		return new MsgTemplateParseResult(ExpressionCalculatorUtil.parseContent(template, bill, scope, params, flag));
	}
}
