package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExecutionEntityImpl extends AbstractEntity implements ExecutionEntity {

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
		return WfUtils.isEmpty(getParentId());
	}
}
