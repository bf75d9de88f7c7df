/*
 * Reads a variable's fields from its dynamic object, with the value taken as text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class VariableInstanceEntityImpl extends AbstractEntity implements VariableInstanceEntity {

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public Long getExecutionId() {
		return dynamicObject.getLong("executionId");
	}

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public String getName() {
		return dynamicObject.getString("name");
	}

	@Override
	public String getValue() {
		// The value comes from textValue, so a variable set as a number reads back as its string.
		return dynamicObject.getString("textValue");
	}
}
