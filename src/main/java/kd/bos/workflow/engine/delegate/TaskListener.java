package kd.bos.workflow.engine.delegate;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A listener a user task names for an event of its task ("create", "complete"), with the
 * parameters of its configuration.
 */
public interface TaskListener extends Serializable {

	/**
	 * Called with the task, the event it fired on and the listener's configured parameters.
	 */
	void afterHandleTask(TaskEntity task, String eventName, Map<String, Object> params);
}
