package kd.bos.workflow.bpmn.model;

/** A node that the engine runs by itself on the bills of an entity, named by its id. */
public class AutoTask extends FlowNode {

	private String entityId;

	public String getEntityId() {
		return entityId;
	}
}
