package kd.bos.workflow.engine.delegate.event;

/**
 * Receives the events it was registered for on the event dispatcher.
 */
public interface ActivitiEventListener {

	/**
	 * Called for each dispatched event of a registered type, in registration order.
	 */
	void onEvent(ActivitiEvent event);

	/** Whether an exception from onEvent fails the dispatching command; otherwise it is logged. */
	boolean isFailOnException();
}
