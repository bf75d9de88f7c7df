/*
 * Reads a history variable's fields from its DynamicObject; getValue returns the textValue
 * property, so the value comes back in its stored text form.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity {

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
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
		return dynamicObject.getString("textValue");
	}
}
