package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A deployed process (entity wf_processdefinition); its model is the graph JSON of its resource.
 */
public interface ProcessDefinitionEntity extends Entity {

	String getKey();

	ILocaleString getName();

	Long getModelId();

	/**
	 * The resource holding this definition's graph JSON; a separate id from getModelId.
	 */
	Long getResourceId();

	String getProcessType();
}
