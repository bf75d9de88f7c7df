package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A dynamic configuration scheme of a process definition (entity wf_dynconfigscheme): its own copy
 * of the model's graph JSON, in its resource.
 */
public interface DynamicConfigSchemeEntity extends Entity {

	/**
	 * The resource holding the scheme's own copy of the graph JSON.
	 */
	Long getResourceId();

	void setName(ILocaleString name);
}
