package kd.bos.workflow.api;

/**
 * The execution as plug-ins and expression parsers see it: its process instance, its bill, the
 * event being notified and its variables.
 */
public interface AgentExecution {

	Object getVariable(String name);

	/** The event a listener or plug-in is called for ("start", "end", "autoTask"...), or null. */
	String getEventName();

	String getEntityNumber();

	/**
	 * Together with getEntityNumber this identifies the bill.
	 */
	String getBusinessKey();

	Long getProcessInstanceId();
}
