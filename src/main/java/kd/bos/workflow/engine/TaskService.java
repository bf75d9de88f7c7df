package kd.bos.workflow.engine;

/**
 * The engine's services on tasks.
 */
public interface TaskService {

	/** Whether a running task with that id exists. */
	boolean getTaskExistStatus(Long taskId);
}
