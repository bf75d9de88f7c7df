/*
 * Writes variables as text and mirrors each write into the historic variable store. setVariable
 * builds one set of filters, then runs the same generic save against this manager and then the
 * history manager. Each save inserts a new row or updates the one found.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public class VariableInstanceEntityManagerImpl extends AbstractEntityManager<VariableInstanceEntity> implements VariableInstanceEntityManager {

	public VariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends VariableInstanceEntity> getManagedEntityClass() {
		return VariableInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_variable";
	}

	@Override
	public void setVariable(Long processInstanceId, Long executionId, Long taskId, String name, Object value) {
		// A variable is identified by execution, task and name. The process instance id is not
		// part of the match.
		QFilter[] filters = { new QFilter("executionId", "=", executionId), new QFilter("taskId", "=", taskId), new QFilter("name", "=", name) };
		// A null value is stored as null; anything else is stored as its toString(), so Integer 5
		// is stored as "5".
		String text = value == null ? null : value.toString();
		save(this, filters, processInstanceId, executionId, taskId, name, text);
		// History is written second, after the runtime row.
		save(Context.getCommandContext().getHistoricVariableInstanceEntityManager(), filters, processInstanceId, executionId, taskId, name, text);
	}

	/**
	 * Being generic, this works for both the runtime manager and the history manager.
	 */
	private static <E extends Entity> void save(EntityManager<E> manager, QFilter[] filters, Long processInstanceId, Long executionId,
			Long taskId, String name, String text) {
		List<E> found = manager.findByQueryFilters(filters);
		// When several rows match, only the first is changed.
		E variable = found.isEmpty() ? manager.create() : found.get(0);
		DynamicObject object = variable.getDynamicObject();
		object.set("textValue", text);
		// A new row gets its keys and createDate before insert. An existing row only has its text
		// replaced, so its createDate stays as it was.
		if (found.isEmpty()) {
			object.set("processInstanceId", processInstanceId);
			object.set("executionId", executionId);
			object.set("taskId", taskId);
			object.set("name", name);
			object.set("createDate", new Date());
			manager.insert(variable);
		} else {
			manager.update(variable);
		}
	}
}
