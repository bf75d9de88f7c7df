package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A model resource (entity wf_resource), such as a model's graph JSON.
 */
public interface ResourceEntity extends Entity {

	Long getModelId();

	String getType();

	void setModelId(Long modelId);

	void setType(String type);

	/**
	 * The whole content as one string; type tells which kind of resource it is.
	 */
	String getData();

	void setData(String data);
}
