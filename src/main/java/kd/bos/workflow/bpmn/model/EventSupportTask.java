package kd.bos.workflow.bpmn.model;

/** A task that waits on business events of an entity, named by its id. */
public class EventSupportTask extends FlowNode {

	/**
	 * An entity id, not an entity number.
	 */
	private String entityId;

	public String getEntityId() {
		return entityId;
	}
}
