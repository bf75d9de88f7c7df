package kd.bos.workflow.bpmn.model;

/** The attributes a node template adds to a node, and whether the node enables them. */
public class ExtendAttributeGroup {

	/**
	 * A primitive, so a missing flag reads as false and the group is disabled.
	 */
	private boolean groupEnable;

	public boolean isGroupEnable() {
		return groupEnable;
	}
}
