package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.api.AgentExecution;

/**
 * The execution as the engine's node behaviours handle it.
 */
public interface DelegateExecution extends AgentExecution, VariableScope {

	/**
	 * The name read back through getEventName; it may be set to null once the event is handled.
	 */
	void setEventName(String eventName);

	/** Sets a variable of the process instance. */
	void setVariable(String name, Object value);
}
