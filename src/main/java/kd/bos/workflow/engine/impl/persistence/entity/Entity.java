package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An engine entity: a DynamicObject of its entity type, with typed accessors. Its id is the
 * object's primary key.
 */
public interface Entity {

	Long getId();

	void setId(Long id);

	Date getCreateDate();

	DynamicObject getDynamicObject();

	/**
	 * Replaces the held object entirely; AbstractEntityManager.create uses it to wrap loaded rows.
	 */
	void setDynamicObject(DynamicObject dynamicObject);
}
