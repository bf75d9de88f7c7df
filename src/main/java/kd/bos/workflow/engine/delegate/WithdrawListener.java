package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A plug-in a process model names on a user task ("withdrawListeners"): it decides whether the
 * task's process may be withdrawn.
 */
public interface WithdrawListener {

	/**
	 * Returning false keeps the task's process from being withdrawn.
	 */
	boolean canWithdraw(TaskEntity task);
}
