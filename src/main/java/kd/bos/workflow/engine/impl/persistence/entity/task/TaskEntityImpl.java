/*
 * Holds a task's stored fields in its dynamic object and reaches related data through the running
 * command context. The execution is loaded by id and then kept, while the process instance is
 * looked up again on each call. Variables are written through the variable manager as task-local
 * rows. They are read from in-memory transient values first, then the task's own row, then the
 * process-level row. The event name lives only in memory, for the listeners being notified.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskEntityImpl extends AbstractEntity implements TaskEntity {
	/**
	 * Transient variables shadow stored ones in getVariable. They live only as long as this object
	 * and are never saved.
	 */
	protected final Map<String, Object> transientVariables = new HashMap<>();
	/**
	 * Caches the execution after its first lookup.
	 */
	protected ExecutionEntity execution;

	@Override
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public String getTaskDefinitionKey() {
		return dynamicObject.getString("taskDefinitionKey");
	}

	@Override
	public Long getProcessDefinitionId() {
		return dynamicObject.getLong("processDefinitionId");
	}

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public Long getExecutionId() {
		return dynamicObject.getLong("executionId");
	}

	@Override
	public ExecutionEntity getExecution() {
		// A null lookup is not cached, so the next call queries again.
		if (execution == null) {
			execution = Context.getCommandContext().getExecutionEntityManager().findById(getExecutionId());
		}
		return execution;
	}

	@Override
	public ExecutionEntity getProcessInstance() {
		// Not cached: every call runs a lookup.
		return Context.getCommandContext().getExecutionEntityManager().findById(getProcessInstanceId());
	}

	@Override
	public Long getParentTaskId() {
		return dynamicObject.getLong("parentTaskId");
	}

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public String getCategory() {
		return dynamicObject.getString("category");
	}

	@Override
	public String getHandleState() {
		return dynamicObject.getString("handleState");
	}

	@Override
	public String getExecutionType() {
		return dynamicObject.getString("executionType");
	}

	@Override
	public Date getDueDate() {
		return dynamicObject.getDate("dueDate");
	}

	@Override
	public void setVariableLocal(String variableName, Object value) {
		// Passing the task's own id as taskId makes the variable local to this task.
		Context.getCommandContext().getVariableInstanceEntityManager().setVariable(getProcessInstanceId(), getExecutionId(), getId(),
				variableName, value);
	}

	/** A transient variable, else the task's local variable, else its process instance's variable. */
	@Override
	public Object getVariable(String variableName) {
		// Uses containsKey, so a transient variable set to null still hides the stored value.
		if (transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		// Matches the task's own rows and process-level rows (taskId 0), sorted by taskId
		// descending. For task 42, the row for 42 sorts before the row for 0, so the local value
		// wins.
		List<VariableInstanceEntity> variables = Context.getCommandContext().getVariableInstanceEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", getProcessInstanceId()), new QFilter("taskId", "in", Arrays.asList(getId(), 0L)),
				new QFilter("name", "=", variableName) }, null, "taskId desc");
		// Returns the stored text, not the object that was set.
		return variables.isEmpty() ? null : variables.get(0).getValue();
	}

	@Override
	public void setTransientVariable(String variableName, Object value) {
		transientVariables.put(variableName, value);
	}

	/**
	 * Not part of the dynamic object, so it is never saved.
	 */
	protected String eventName;

	@Override
	public String getEventName() {
		return eventName;
	}

	@Override
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
}
