/*
 * Read-only view of a history activity instance: each getter returns one named property of the
 * wrapped dynamic object, with no setters and nothing computed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {

	@Override
	public String getActivityId() {
		return dynamicObject.getString("activityId");
	}

	@Override
	public ILocaleString getActivityName() {
		return dynamicObject.getLocaleString("activityName");
	}

	@Override
	public String getActivityType() {
		return dynamicObject.getString("activityType");
	}

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public Long getCalledProcessInstanceId() {
		return dynamicObject.getLong("calledProcessInstanceId");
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
	public String getExecutionType() {
		return dynamicObject.getString("executionType");
	}

	@Override
	public int getStep() {
		// The property must hold an Integer: the cast throws ClassCastException for another type,
		// and unboxing throws NullPointerException when the value is null.
		return (Integer) dynamicObject.get("step");
	}

	@Override
	public int getLevel() {
		// Same Integer precondition as getStep.
		return (Integer) dynamicObject.get("level");
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}
}
