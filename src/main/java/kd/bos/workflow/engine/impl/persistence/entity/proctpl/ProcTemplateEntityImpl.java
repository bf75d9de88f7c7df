/*
 * Reads a process template's properties from its dynamic object; every accessor is a getter, so
 * templates are not changed through it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateEntityImpl extends AbstractEntity implements ProcTemplateEntity {

	@Override
	public String getNumber() {
		return dynamicObject.getString("number");
	}

	@Override
	public ILocaleString getName() {
		// Only name is read as a locale string.
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public String getProcessType() {
		return dynamicObject.getString("processType");
	}

	@Override
	public String getEntityId() {
		// entityId and entityNumber are both read as plain strings.
		return dynamicObject.getString("entityId");
	}

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public String getData() {
		return dynamicObject.getString("data");
	}
}
