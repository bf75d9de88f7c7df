/*
 * Read-only view of a history task: each getter returns one property of the wrapped dynamic
 * object, with no setters and nothing computed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricTaskInstanceEntityImpl extends AbstractEntity implements HistoricTaskInstanceEntity {

	@Override
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public String getTaskDefinitionKey() {
		return dynamicObject.getString("taskDefinitionKey");
	}

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public Long getParentTaskId() {
		return dynamicObject.getLong("parentTaskId");
	}

	@Override
	public String getCategory() {
		return dynamicObject.getString("category");
	}

	@Override
	public String getHandleState() {
		// The detail-log manager copies this value and getExecutionType into each step it builds
		// from the task.
		return dynamicObject.getString("handleState");
	}

	@Override
	public String getExecutionType() {
		return dynamicObject.getString("executionType");
	}

	@Override
	public String getProcessType() {
		// The detail-log manager compares this with the NoCodeFlow model type, ignoring case, to
		// decide whether a step is recorded.
		return dynamicObject.getString("processType");
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}
}
