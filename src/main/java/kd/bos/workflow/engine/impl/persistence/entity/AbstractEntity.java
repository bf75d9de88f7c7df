package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the entity's DynamicObject; the id is its "id" property (0 until the entity is inserted),
 * the create date its "createDate" property.
 */
public abstract class AbstractEntity implements Entity {
	/**
	 * Set by a subclass constructor or by setDynamicObject. Until then every accessor throws
	 * NullPointerException.
	 */
	protected DynamicObject dynamicObject;

	@Override
	public Long getId() {
		return dynamicObject.getLong("id");
	}

	@Override
	public void setId(Long id) {
		dynamicObject.set("id", id);
	}

	@Override
	public Date getCreateDate() {
		return dynamicObject.getDate("createDate");
	}

	@Override
	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}

	@Override
	public void setDynamicObject(DynamicObject dynamicObject) {
		this.dynamicObject = dynamicObject;
	}
}
