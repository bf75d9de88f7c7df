/*
 * Gives typed access to an approval comment's fields in its dynamic object. The setters write
 * straight through, with no change records kept, unlike the participant entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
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

	/**
	 * Each setter overwrites the named property; nothing is checked or converted.
	 */
	@Override
	public void setTaskId(Long taskId) {
		dynamicObject.set("taskId", taskId);
	}

	@Override
	public void setUserId(Long userId) {
		dynamicObject.set("userId", userId);
	}

	@Override
	public void setResultNumber(String resultNumber) {
		dynamicObject.set("resultNumber", resultNumber);
	}

	@Override
	public void setTime(Date time) {
		dynamicObject.set("time", time);
	}

	/**
	 * Stores the localized message object as given.
	 */
	@Override
	public void setMessage(ILocaleString message) {
		dynamicObject.set("message", message);
	}

	@Override
	public void setTerminalWay(String terminalWay) {
		dynamicObject.set("terminalWay", terminalWay);
	}

	@Override
	public void setSubactivityname(String subactivityname) {
		dynamicObject.set("subactivityname", subactivityname);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}

	/**
	 * Sets the result's localized name alongside resultNumber, which is set separately.
	 */
	@Override
	public void setResultName(ILocaleString resultName) {
		dynamicObject.set("resultName", resultName);
	}
}
