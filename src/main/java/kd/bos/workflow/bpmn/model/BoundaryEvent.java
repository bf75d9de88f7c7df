package kd.bos.workflow.bpmn.model;

/**
 * An event attached to a node's border; its flows lead out of the process's normal path. An error
 * boundary event catches the node's business errors of its error code (any, when it has none).
 */
public class BoundaryEvent extends FlowNode {

	/**
	 * The element id of the node the event sits on.
	 */
	private String attachedToRef;
	/**
	 * Null means the event catches any business error of the node.
	 */
	private String errorCode;

	public String getAttachedToRef() {
		return attachedToRef;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
