/*
 * Exposes one task handle log row by reading each property by name from the dynamicObject
 * inherited from AbstractEntity; the getters read only, and values come back with each getter's
 * type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public Long getOwnerId() {
		return dynamicObject.getLong("ownerId");
	}

	@Override
	public String getAssignee() {
		// Holds a name string; the numeric id of the same person comes from assigneeId.
		return dynamicObject.getString("assignee");
	}

	@Override
	public Long getAssigneeId() {
		return dynamicObject.getLong("assigneeId");
	}
}
