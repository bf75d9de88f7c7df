/*
 * Reads an execution's stored fields from its wf_execution dynamic object and resolves related
 * data through the current command context: the calling execution, the current node from the BPMN
 * model, and variables from the variable instance manager. Variables set through it are kept both
 * in transientVariables and in storage, so getVariable on the same object returns the original
 * value rather than its stored text. Each method that calls Context.getCommandContext() needs a
 * running command.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExecutionEntityImpl extends AbstractEntity implements ExecutionEntity {
	/**
	 * Per-object and in memory only, and checked by getVariable before storage; because
	 * containsKey is used, a name put with null still hides the stored value.
	 */
	protected final Map<String, Object> transientVariables = new HashMap<>();

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public String getBillNo() {
		return dynamicObject.getString("billNo");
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
	public Long getRootProcessInstanceId() {
		return dynamicObject.getLong("rootProcessInstanceId");
	}

	@Override
	public Long getParentId() {
		return dynamicObject.getLong("parentId");
	}

	@Override
	public Long getSuperExecutionId() {
		return dynamicObject.getLong("superExecutionId");
	}

	@Override
	public String getProcessType() {
		return dynamicObject.getString("processType");
	}

	@Override
	public String getActivityId() {
		return dynamicObject.getString("activityId");
	}

	@Override
	public ILocaleString getActivityName() {
		return dynamicObject.getLocaleString("activityName");
	}

	@Override
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public String getSuspensionState() {
		return dynamicObject.getString("suspensionState");
	}

	@Override
	public Long getStartUserId() {
		return dynamicObject.getLong("startUserId");
	}

	@Override
	public Long getCurrentTaskId() {
		return dynamicObject.getLong("currentTaskId");
	}

	@Override
	public boolean isProcessInstanceType() {
		// Decided from parentId alone through WfUtils.isEmpty, with no lookup.
		return WfUtils.isEmpty(getParentId());
	}

	@Override
	public ExecutionEntity getSuperExecution() {
		Long superExecutionId = getSuperExecutionId();
		// The manager is only asked when the id is not empty.
		return WfUtils.isEmpty(superExecutionId) ? null : Context.getCommandContext().getExecutionEntityManager().findById(superExecutionId);
	}

	@Override
	public FlowElement getCurrentFlowElement() {
		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(getProcessDefinitionId(), getProcessInstanceId());
		// Null when no model is found or activityId is unset; otherwise the model looks up the
		// node by activityId.
		return model == null || getActivityId() == null ? null : model.getFlowElement(getActivityId());
	}

	@Override
	public Object getVariableLocal(String variableName) {
		// Matches this execution's own id with taskId 0, so task variables are skipped;
		// transientVariables is not checked here, and if several rows match, the first is taken.
		List<VariableInstanceEntity> variables = Context.getCommandContext().getVariableInstanceEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("executionId", "=", getId()), new QFilter("taskId", "=", 0L), new QFilter("name", "=", variableName) });
		return variables.isEmpty() ? null : variables.get(0).getValue();
	}

	/** A transient variable, else the process instance's variable of that name. */
	@Override
	public Object getVariable(String variableName) {
		if (transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		// Unlike getVariableLocal, this scopes by processInstanceId, so an execution-level
		// variable set on any execution of the instance can be found.
		List<VariableInstanceEntity> variables = Context.getCommandContext().getVariableInstanceEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", getProcessInstanceId()), new QFilter("taskId", "=", 0L), new QFilter("name", "=", variableName) });
		return variables.isEmpty() ? null : variables.get(0).getValue();
	}

	@Override
	public void setTransientVariable(String variableName, Object value) {
		// Kept only in memory; nothing is written to storage.
		transientVariables.put(variableName, value);
	}

	// -- process runtime --
	protected String eventName;

	@Override
	public String getEventName() {
		// eventName lives only in this field, not in the dynamic object, so it is not stored.
		return eventName;
	}

	@Override
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Override
	public String getCurrentActivityId() {
		// The same stored activityId that setCurrentFlowElement writes.
		return getActivityId();
	}

	@Override
	public void setCurrentFlowElement(FlowElement flowElement) {
		// Id and name are replaced together so they stay consistent; flowElement must not be null.
		dynamicObject.set("activityId", flowElement.getId());
		dynamicObject.set("activityName", new LocaleString(flowElement.getName()));
	}

	/**
	 * Stores the variable as text (maps and lists as JSON); while this object lives, getVariable
	 * gives back the value itself.
	 */
	@Override
	public void setVariable(String variableName, Object value) {
		// Put in memory first, so a later getVariable on this object returns the Map or list
		// itself, not its JSON.
		transientVariables.put(variableName, value);
		// For example, a Map {a=1} becomes a JSON string, while a Long 5 or a String is passed on
		// unchanged.
		Object text = value instanceof Map || value instanceof Collection ? SerializationUtils.toJsonString(value) : value;
		// Written at execution level with taskId 0, the scope that both variable getters query.
		Context.getCommandContext().getVariableInstanceEntityManager().setVariable(getProcessInstanceId(), getId(), 0L, variableName, text);
	}
}
