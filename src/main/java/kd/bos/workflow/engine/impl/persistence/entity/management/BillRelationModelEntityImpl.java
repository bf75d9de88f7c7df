/*
 * Reads the source and target bill of a relation model from the srcbill and targetbill properties
 * of its dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillRelationModelEntityImpl extends AbstractEntity implements BillRelationModelEntity {

	@Override
	public String getSrcbill() {
		return dynamicObject.getString("srcbill");
	}

	@Override
	public String getTargetbill() {
		return dynamicObject.getString("targetbill");
	}
}
