package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public Long getUserId() {
		return dynamicObject.getLong("userId");
	}

	@Override
	public String getUserName() {
		return dynamicObject.getString("userName");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}
}
