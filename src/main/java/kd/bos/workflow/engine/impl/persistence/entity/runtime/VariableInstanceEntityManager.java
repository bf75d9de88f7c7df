package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of running variables (entity wf_variable); setVariable writes the historic copy too.
 */
public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

	/** Creates or changes the variable of the task (or, with taskId 0, of the execution), and its history. */
	void setVariable(Long processInstanceId, Long executionId, Long taskId, String name, Object value);
}
