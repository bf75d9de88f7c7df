package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public String getDecisionType() {
		return dynamicObject.getString("decisionType");
	}

	@Override
	public String getResultNumber() {
		return dynamicObject.getString("resultNumber");
	}
}
