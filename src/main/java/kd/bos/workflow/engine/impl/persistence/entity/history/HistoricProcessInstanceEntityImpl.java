/*
 * Read-only view of a history process instance: each getter returns one property of the wrapped
 * dynamic object, with nothing computed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricProcessInstanceEntityImpl extends AbstractEntity implements HistoricProcessInstanceEntity {

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public Long getProcessDefinitionId() {
		return dynamicObject.getLong("processDefinitionId");
	}

	@Override
	public Long getSuperProcessInstanceId() {
		// The manager's findChildExecutionsByProcessInstanceId filters on this property to find
		// the instances a process called.
		return dynamicObject.getLong("superProcessInstanceId");
	}

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public String getEntitynumber() {
		// Reads the property entityNumber; only the method name's case differs.
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public String getBillNo() {
		return dynamicObject.getString("billNo");
	}

	@Override
	public String getProcessType() {
		return dynamicObject.getString("processType");
	}

	@Override
	public String getBizTraceNo() {
		return dynamicObject.getString("bizTraceNo");
	}

	@Override
	public Long getTestingPlanId() {
		return dynamicObject.getLong("testingPlanId");
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	@Override
	public Long getStartUserId() {
		return dynamicObject.getLong("startUserId");
	}
}
