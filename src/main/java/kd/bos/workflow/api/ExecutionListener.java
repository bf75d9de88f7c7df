package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A listener a process model names for an event of its process instance (start, end); the engine
 * calls it with the execution, whose getEventName tells the event.
 */
public interface ExecutionListener extends Serializable {

	/**
	 * One method serves every event the listener is named for; getEventName tells which.
	 */
	void notify(AgentExecution execution);
}
