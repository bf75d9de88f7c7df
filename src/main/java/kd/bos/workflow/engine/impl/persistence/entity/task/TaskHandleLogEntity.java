package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A task handed on by its owner, transferred or delegated (its type), to the assignee (entity
 * wf_taskhandlelog).
 */
public interface TaskHandleLogEntity extends Entity {

	/**
	 * The task that was handed on; getAssignee and getAssigneeId describe the same receiver, one
	 * by name and one by id.
	 */
	Long getTaskId();

	String getType();

	Long getOwnerId();

	/** The assignee's name. */
	String getAssignee();

	Long getAssigneeId();
}
