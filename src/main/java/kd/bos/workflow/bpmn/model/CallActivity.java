package kd.bos.workflow.bpmn.model;

import java.util.Map;

/** A node that calls a sub-process. */
public class CallActivity extends FlowNode {

	/** The sign-off text by language. */
	private Map<String, String> addSignMsg;

	/**
	 * Null when the JSON gives no text.
	 */
	public Map<String, String> getAddSignMsg() {
		return addSignMsg;
	}
}
