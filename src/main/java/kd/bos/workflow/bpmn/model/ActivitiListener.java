package kd.bos.workflow.bpmn.model;

import java.util.Map;

/**
 * A listener named on a process or a node: the event it listens to, its class, its parameters,
 * and "committed" as onTransaction when it runs only after the transaction has committed.
 */
public class ActivitiListener {

	/**
	 * There are no setters. These fields are set by name when the model JSON is read.
	 */
	private String event;
	private String implementation;
	private String onTransaction;
	private Map<String, Object> params;

	public String getEvent() {
		return event;
	}

	public String getImplementation() {
		return implementation;
	}

	public String getOnTransaction() {
		return onTransaction;
	}

	/**
	 * Null when the JSON gives no params.
	 */
	public Map<String, Object> getParams() {
		return params;
	}
}
