package kd.bos.workflow.engine.delegate.event;

/**
 * An event dispatched by the engine.
 */
public interface ActivitiEvent {

	/**
	 * Decides which of the dispatcher's listeners receive the event.
	 */
	ActivitiEventType getType();
}
