/*
 * Read-only view of a wf_hiparticipant row: each getter returns one property of the wrapped
 * dynamic object, with nothing computed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity {

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public Long getParenttaskid() {
		// Reads the property parentTaskId; only the method name's case differs.
		return dynamicObject.getLong("parentTaskId");
	}

	@Override
	public Long getUserId() {
		return dynamicObject.getLong("userId");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public Long getDelegateId() {
		return dynamicObject.getLong("delegateId");
	}

	@Override
	public ILocaleString getUserNameFormat() {
		return dynamicObject.getLocaleString("userNameFormat");
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}
}
