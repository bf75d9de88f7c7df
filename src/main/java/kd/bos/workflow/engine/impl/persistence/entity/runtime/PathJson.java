package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A node a user activity record passed: the node's id and its activity instance.
 */
public class PathJson {

	/**
	 * The entries of a record's path JSON map onto these two properties.
	 */
	private String nodeId;
	private Long actInstId;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Long getActInstId() {
		return actInstId;
	}

	public void setActInstId(Long actInstId) {
		this.actInstId = actInstId;
	}
}
