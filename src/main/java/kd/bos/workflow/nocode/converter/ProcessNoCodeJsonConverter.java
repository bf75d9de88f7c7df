/*
 * Converts a process from the no-code designer's JSON to the graph JSON and back, each way in two
 * passes over one NoCodeJsonConvertContext. To the graph, every flow id is first filed under its
 * source node, so each node shape can carry its full outgoing list; node shapes come next, then
 * flow shapes, all as child shapes of one BPMNDiagram. Back, each flow's source is first read off
 * the node shapes' outgoing lists, then the child shapes are split into nodes and flows by
 * stencil. The outgoing array a shape carries is the context's own array, so a context reused for
 * another process with the same node ids would add to it.
 */
package kd.bos.workflow.nocode.converter;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Converts a whole process. The no-code designer's JSON:
 * <pre>
 * {"id": "proc1", "properties": {...},
 *  "nodes": [{"id": "UserTask1", "type": "UserTask", "properties": {...}}, ...],
 *  "flows": [{"id": "Flow1", "source": "StartSignalEvent1", "target": "UserTask1", "properties": {...}}, ...]}
 * </pre>
 * The graph JSON: a BPMNDiagram whose properties are the process's with "process_id", a node
 * shape per node (its type as stencil, its flows as "outgoing") and a SequenceFlow shape per flow
 * (with its "target"). Properties are carried over as they are.
 */
public class ProcessNoCodeJsonConverter implements INoCodeJsonConverter {
	/**
	 * The stencil that marks a shape as a flow; convertToNoCodeJson treats every other stencil as
	 * a node.
	 */
	private static final String SEQUENCE_FLOW = "SequenceFlow";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		String processId = noCodeJson.getString("id");
		JSONObject properties = copy(noCodeJson.getJSONObject("properties"));
		// process_id goes into a copy, so the caller's properties map is left as it was;
		// convertToNoCodeJson removes it again.
		properties.put("process_id", processId);
		JSONArray shapes = new JSONArray();
		// Flows are filed before any node shape is built, so each node's list is complete and in
		// flow order; Flow1 (Start to Task1) and Flow2 (Start to End) give Start
		// [{"resourceId":"Flow1"},{"resourceId":"Flow2"}].
		for (Object obj : array(noCodeJson, "flows")) {
			JSONObject flow = (JSONObject) obj;
			context.getOutgoing(flow.getString("source")).add(reference(flow.getString("id")));
		}
		for (Object obj : array(noCodeJson, "nodes")) {
			JSONObject node = (JSONObject) obj;
			JSONObject shape = shape(node.getString("id"), node.getString("type"), node.getJSONObject("properties"));
			// A node that no flow leaves still gets an empty array, because getOutgoing creates
			// one.
			shape.put("outgoing", context.getOutgoing(node.getString("id")));
			shapes.add(shape);
		}
		for (Object obj : array(noCodeJson, "flows")) {
			JSONObject flow = (JSONObject) obj;
			JSONObject shape = shape(flow.getString("id"), SEQUENCE_FLOW, flow.getJSONObject("properties"));
			shape.put("target", reference(flow.getString("target")));
			shapes.add(shape);
		}
		JSONObject diagram = shape(processId, "BPMNDiagram", properties);
		diagram.put("childShapes", shapes);
		return diagram;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject properties = copy(workflowJson.getJSONObject("properties"));
		Object processId = properties.remove("process_id");
		JSONArray shapes = array(workflowJson, "childShapes");
		// All shapes are scanned before any element is built, because a flow shape may come before
		// the node that lists it; a flow that no node lists ends up with a null source.
		for (Object obj : shapes) {
			JSONObject shape = (JSONObject) obj;
			for (Object out : array(shape, "outgoing")) {
				context.setSource(((JSONObject) out).getString("resourceId"), shape.getString("resourceId"));
			}
		}
		JSONArray nodes = new JSONArray();
		JSONArray flows = new JSONArray();
		for (Object obj : shapes) {
			JSONObject shape = (JSONObject) obj;
			String id = shape.getString("resourceId");
			// Every child shape needs a stencil, and every SequenceFlow shape a target.
			String type = shape.getJSONObject("stencil").getString("id");
			JSONObject element = new JSONObject(true);
			element.put("id", id);
			if (SEQUENCE_FLOW.equals(type)) {
				element.put("source", context.getSource(id));
				element.put("target", shape.getJSONObject("target").getString("resourceId"));
				flows.add(element);
			} else {
				element.put("type", type);
				nodes.add(element);
			}
			// Properties are added after the branch, so each element keeps the key order id,
			// source and target or type, then properties.
			element.put("properties", copy(shape.getJSONObject("properties")));
		}
		JSONObject noCodeJson = new JSONObject(true);
		noCodeJson.put("id", processId != null ? processId : workflowJson.getString("resourceId"));
		noCodeJson.put("properties", properties);
		noCodeJson.put("nodes", nodes);
		noCodeJson.put("flows", flows);
		return noCodeJson;
	}

	private static JSONObject shape(String id, String stencil, JSONObject properties) {
		JSONObject shape = new JSONObject(true);
		shape.put("resourceId", id);
		JSONObject stencilRef = new JSONObject();
		stencilRef.put("id", stencil);
		shape.put("stencil", stencilRef);
		shape.put("properties", copy(properties));
		return shape;
	}

	private static JSONObject reference(String id) {
		JSONObject ref = new JSONObject();
		ref.put("resourceId", id);
		return ref;
	}

	/**
	 * A one-level copy that keeps key order and turns a missing map into an empty one; nested
	 * objects are still shared with the input.
	 */
	private static JSONObject copy(JSONObject json) {
		return json == null ? new JSONObject(true) : new JSONObject(new LinkedHashMap<>(json));
	}

	/**
	 * A missing array is read as empty, so a process without flows or nodes converts without
	 * error.
	 */
	private static JSONArray array(JSONObject json, String key) {
		JSONArray array = json.getJSONArray(key);
		return array == null ? new JSONArray() : array;
	}
}
