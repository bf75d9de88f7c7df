/*
 * Maps model id, type and data to the keys modelId, type and data of the wrapped object. It has no
 * constructor of its own, so its object is null until the manager calls setDynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

	@Override
	public Long getModelId() {
		return dynamicObject.getLong("modelId");
	}

	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public void setModelId(Long modelId) {
		dynamicObject.set("modelId", modelId);
	}

	@Override
	public void setType(String type) {
		dynamicObject.set("type", type);
	}

	@Override
	public String getData() {
		return dynamicObject.getString("data");
	}

	@Override
	public void setData(String data) {
		dynamicObject.set("data", data);
	}
}
