/*
 * Holds a task participant in its dynamic object. Each change to userId is also logged in a map of
 * modify records, which stays until clearAttributesModifyRecords is called.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {
	/**
	 * Keyed by attribute name, such as "userId".
	 */
	private final Map<String, AttributeModifyRecord> attributesModifyRecords = new HashMap<>();

	@Override
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
		// Returns the live map, so callers see and change the same records.
		return attributesModifyRecords;
	}

	@Override
	public void clearAttributesModifyRecords() {
		attributesModifyRecords.clear();
	}

	@Override
	public void setUserId(Long userId) {
		// The record is gathered before the set, while the dynamic object still holds the old
		// user.
		gatherAttributeModifyRecord(dynamicObject, "userId", userId, attributesModifyRecords);
		dynamicObject.set("userId", userId);
	}

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public Long getUserId() {
		return dynamicObject.getLong("userId");
	}

	@Override
	public String getUserName() {
		return dynamicObject.getString("userName");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}
}
