package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskEntityImpl extends AbstractEntity implements TaskEntity {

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
		return Context.getCommandContext().getExecutionEntityManager().findById(getExecutionId());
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
		Context.getCommandContext().getVariableInstanceEntityManager().setVariable(getProcessInstanceId(), getExecutionId(), getId(),
				variableName, value);
	}
}
