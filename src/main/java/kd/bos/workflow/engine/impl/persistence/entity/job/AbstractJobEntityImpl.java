/*
 * Base of the job entities: each accessor reads or writes one named property of the wrapped
 * DynamicObject, so every subclass's entity type must define properties with these names. Numbers
 * are read through intOf and booleans through Boolean.TRUE, so a null or differently typed value
 * gives 0 or false instead of an exception.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The fields every job keeps in its DynamicObject, which may also be a plain query row holding
 * the same fields.
 */
public abstract class AbstractJobEntityImpl extends AbstractEntity implements AbstractJobEntity {

	/**
	 * Any Number is narrowed to int, and null or a non-number gives 0; for example, a Long 3 gives
	 * 3 and null gives 0.
	 */
	protected int intOf(String property) {
		Object value = dynamicObject.get(property);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@Override
	public String getJobType() {
		// jobType and jobHandlerType are separate properties: the handler type names what runs the
		// job, and its configuration is kept as text beside it.
		return dynamicObject.getString("jobType");
	}

	@Override
	public void setJobType(String jobType) {
		dynamicObject.set("jobType", jobType);
	}

	@Override
	public boolean isExclusive() {
		// Only a stored Boolean TRUE reads as true; null, false or any other type reads as false.
		return Boolean.TRUE.equals(dynamicObject.get("exclusive"));
	}

	@Override
	public void setExclusive(boolean exclusive) {
		// The primitive is boxed to Boolean, so isExclusive reads it back as TRUE or FALSE.
		dynamicObject.set("exclusive", exclusive);
	}

	@Override
	public Long getExecutionId() {
		return dynamicObject.getLong("executionId");
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set("executionId", executionId);
	}

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	@Override
	public Long getProcessDefinitionId() {
		return dynamicObject.getLong("processDefinitionId");
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set("processDefinitionId", processDefinitionId);
	}

	@Override
	public int getRetries() {
		// Retries read 0 when the property holds no number.
		return intOf("retries");
	}

	@Override
	public void setRetries(int retries) {
		// The value is stored boxed as an Integer.
		dynamicObject.set("retries", retries);
	}

	@Override
	public String getExceptionMessage() {
		return dynamicObject.getString("exceptionMessage");
	}

	@Override
	public void setExceptionMessage(String exceptionMessage) {
		dynamicObject.set("exceptionMessage", exceptionMessage);
	}

	@Override
	public Date getDuedate() {
		return dynamicObject.getDate("duedate");
	}

	@Override
	public void setDuedate(Date duedate) {
		dynamicObject.set("duedate", duedate);
	}

	@Override
	public String getRepeat() {
		// Holds the JSON that JobEntityImpl.getRepeatJobModel parses; an empty value means the job
		// has no repeat model.
		return dynamicObject.getString("repeat");
	}

	@Override
	public void setRepeat(String repeat) {
		dynamicObject.set("repeat", repeat);
	}

	@Override
	public String getJobHandlerType() {
		return dynamicObject.getString("jobHandlerType");
	}

	@Override
	public void setJobHandlerType(String jobHandlerType) {
		dynamicObject.set("jobHandlerType", jobHandlerType);
	}

	@Override
	public String getJobHandlerConfiguration() {
		return dynamicObject.getString("jobHandlerConfiguration");
	}

	@Override
	public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
		dynamicObject.set("jobHandlerConfiguration", jobHandlerConfiguration);
	}

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	public String getOperation() {
		return dynamicObject.getString("operation");
	}

	@Override
	public void setOperation(String operation) {
		dynamicObject.set("operation", operation);
	}

	@Override
	public String getElementId() {
		return dynamicObject.getString("elementId");
	}

	@Override
	public void setElementId(String elementId) {
		dynamicObject.set("elementId", elementId);
	}

	@Override
	public String getLockOwnerId() {
		return dynamicObject.getString("lockOwnerId");
	}

	@Override
	public void setLockOwnerId(String lockOwnerId) {
		dynamicObject.set("lockOwnerId", lockOwnerId);
	}

	@Override
	public Long getSrcJobId() {
		return dynamicObject.getLong("srcJobId");
	}

	@Override
	public void setSrcJobId(Long srcJobId) {
		dynamicObject.set("srcJobId", srcJobId);
	}

	@Override
	public String getRootTraceNo() {
		return dynamicObject.getString("rootTraceNo");
	}

	@Override
	public void setRootTraceNo(String rootTraceNo) {
		dynamicObject.set("rootTraceNo", rootTraceNo);
	}

	@Override
	public String getBizTraceNo() {
		return dynamicObject.getString("bizTraceNo");
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set("bizTraceNo", bizTraceNo);
	}
}
