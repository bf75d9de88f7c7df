package kd.bos.workflow.bpmn.model;

/** A node chosen in a setting, by its element id. */
public class SelectNodesModel {

	/**
	 * Matches a FlowElement's id.
	 */
	private String itemId;

	public String getItemId() {
		return itemId;
	}
}
