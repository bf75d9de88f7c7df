package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A variable of a running execution or task (entity wf_variable), kept as text.
 */
public interface VariableInstanceEntity extends Entity {

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getTaskId();

	String getName();

	/**
	 * This is the value as text; the type it was set with is not kept.
	 */
	String getValue();
}
