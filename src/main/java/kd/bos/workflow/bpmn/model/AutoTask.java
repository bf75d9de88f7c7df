package kd.bos.workflow.bpmn.model;

/** A node that the engine runs by itself on the bills of an entity, named by its id. */
public class AutoTask extends FlowNode {

	/**
	 * An entity id, not an entity number like IEntitySupport's.
	 */
	private String entityId;
	/** The class name of the plug-in (IWorkflowPlugin) the node runs. */
	private String externalInterface;

	public String getEntityId() {
		return entityId;
	}

	public String getExternalInterface() {
		return externalInterface;
	}
}
