/*
 * Reads a deployed process's fields from its dynamic object; it offers no setters, so it is
 * read-only through this interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

	@Override
	public String getKey() {
		return dynamicObject.getString("key");
	}

	@Override
	public ILocaleString getName() {
		// name is a locale string; the other getters read plain values.
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public Long getModelId() {
		return dynamicObject.getLong("modelId");
	}

	@Override
	public Long getResourceId() {
		return dynamicObject.getLong("resourceId");
	}

	@Override
	public String getProcessType() {
		return dynamicObject.getString("processType");
	}
}
