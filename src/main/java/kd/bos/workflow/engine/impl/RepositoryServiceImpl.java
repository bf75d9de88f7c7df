/*
 * Each engine-backed method runs its work as a command of the default engine's executor, while the
 * message-template parse calls the expression calculator directly. findEntityById narrows
 * findEntitiesByFilters to an id filter and returns the first match, or null.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.msg.info.MsgTemplateParseResult;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Runs the repository's commands on the default engine.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

	@Override
	public List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType) {
		// The stencil type is passed to the command unchanged.
		return getCommandExecutor().execute(new GetNodeTemplateExpendDatasCmd(stencilType));
	}

	/** Finds through the engine's manager of that entity. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy) {
		return getCommandExecutor().execute(commandContext -> {
			// The manager is looked up inside the command, so the configuration of the running
			// command context is used.
			EntityManager<?> manager = commandContext.getProcessEngineConfiguration().getEntityManager(entityNumber);
			if (manager == null) {
				// An entity number without a manager fails here instead of returning an empty
				// list.
				throw new IllegalArgumentException("no entity manager for " + entityNumber);
			}
			// Unchecked cast: the caller's T must match what the manager returns for that entity,
			// otherwise a ClassCastException appears later, when an element is used.
			return (List<T>) manager.findByQueryFilters(filters, selectFields, orderBy);
		});
	}

	/** Entities of wf_hiprocinst and wf_job are found; another entity number is refused. */
	@Override
	public Object findEntityById(Long id, String entityNumber, String selectFields) {
		// The check runs before any command, so a refused entity number never reaches the
		// executor.
		if (!"wf_hiprocinst".equals(entityNumber) && !"wf_job".equals(entityNumber)) {
			throw new WFIllegalArgumentException(String.format("unknown entity [%s]", entityNumber));
		}
		// A null orderBy leaves the order to the manager; only the first match is returned, and an
		// empty result gives null.
		List<Object> found = findEntitiesByFilters(entityNumber, new QFilter[] { new QFilter("id", "=", id) }, selectFields, null);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public MsgTemplateParseResult getMsgTemplateParseValuesCmd(String template, DynamicObject bill, VariableScope scope,
			Map<String, Object> params, boolean flag) {
		// Runs outside any command; the flag goes to parseContent unchanged, and the parsed
		// content is only wrapped.
		return new MsgTemplateParseResult(ExpressionCalculatorUtil.parseContent(template, bill, scope, params, flag));
	}

	@Override
	public void saveBillSubject(BillSubjectModelEntity billSubjectModel) {
		getCommandExecutor().execute(commandContext -> {
			// Saves the model's underlying dynamic object inside a command; the command returns
			// null because there is no result.
			SaveServiceHelper.save(new DynamicObject[] { billSubjectModel.getDynamicObject() });
			return null;
		});
	}
}
