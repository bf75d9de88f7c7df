/*
 * Reads a user activity record's fields from its backing dynamic object, one property per getter.
 * Nothing is cached, so each getter reflects the object's current values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity {

	@Override
	public Long getProinstId() {
		return dynamicObject.getLong("proInstId");
	}

	@Override
	public String getLastUserNodeActId() {
		return dynamicObject.getString("lastUserNodeActId");
	}

	@Override
	public Long getLastNodeActinstId() {
		return dynamicObject.getLong("lastNodeActinstId");
	}

	@Override
	public ILocaleString getLastNodeName() {
		return dynamicObject.getLocaleString("lastNodeName");
	}

	@Override
	public String getCurrentActId() {
		return dynamicObject.getString("currentActId");
	}

	@Override
	public Long getCurrentActinstId() {
		return dynamicObject.getLong("currentActinstId");
	}

	@Override
	public String getPathJson() {
		return dynamicObject.getString("pathJson");
	}

	@Override
	public String getEndType() {
		return dynamicObject.getString("endType");
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	@Override
	public String toString() {
		// Shows id, last user node and current node. For example, id 5 going from node u1 to u2
		// gives "5:u1->u2".
		return getId() + ":" + getLastUserNodeActId() + "->" + getCurrentActId();
	}
}
