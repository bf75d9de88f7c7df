/*
 * Reads a circulate relation's entity number, business key and activity instance id from its
 * dynamic object, with no setters, so it is read-only through this interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity {

	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public Long getActInstId() {
		return dynamicObject.getLong("actInstId");
	}
}
