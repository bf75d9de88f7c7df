package kd.bos.workflow.nocode.converter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

/**
 * The state of one conversion: the flows leaving each node (to the graph JSON) and the node each
 * flow leaves (back to the no-code JSON).
 */
public class NoCodeJsonConvertContext {
	/**
	 * Filled while converting to the graph JSON; each node shape gets the list kept here.
	 */
	private final Map<String, JSONArray> outgoingByNode = new HashMap<>();
	private final Map<String, String> sourceByFlow = new HashMap<>();

	/** The outgoing references of the node, {"resourceId": flowId} each. */
	public JSONArray getOutgoing(String nodeId) {
		// Nodes with no flows get an empty list, never null. The shape holds this same array, so
		// later additions show in it.
		return outgoingByNode.computeIfAbsent(nodeId, id -> new JSONArray());
	}

	public void setSource(String flowId, String nodeId) {
		// A flow id listed by two nodes keeps the node set last.
		sourceByFlow.put(flowId, nodeId);
	}

	public String getSource(String flowId) {
		return sourceByFlow.get(flowId);
	}
}
