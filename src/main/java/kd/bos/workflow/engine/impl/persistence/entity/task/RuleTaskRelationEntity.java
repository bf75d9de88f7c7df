package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A task put under one of a user's task rules (entity wf_ruletaskrelation).
 */
public interface RuleTaskRelationEntity extends Entity {

	Long getRuleId();

	Long getTaskId();

	/**
	 * This is the user whose task rule holds the task.
	 */
	Long getUserId();
}
