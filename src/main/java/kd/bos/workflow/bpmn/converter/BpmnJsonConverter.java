package kd.bos.workflow.bpmn.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.TimingWaitTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * Reads a model's graph JSON into a BpmnModel:
 * <pre>
 * {"resourceId": ..., "stencil": {"id": "BPMNDiagram"},
 *  "properties": {"process_id": ..., "name": ..., "processType": ..., "withdrawProcInAuditing": ...},
 *  "childShapes": [{"resourceId": "UserTask1", "stencil": {"id": "UserTask"}, "properties": {...},
 *                   "outgoing": [{"resourceId": "SequenceFlow1"}]},
 *                  {"resourceId": "SequenceFlow1", "stencil": {"id": "SequenceFlow"}, "properties": {...},
 *                   "target": {"resourceId": "AutoTask1"}}, ...]}
 * </pre>
 * Stencil ids and their classes: StartSignalEvent StartEvent, EndNoneEvent EndEvent, SequenceFlow,
 * UserTask, YunzhijiaTask, ExclusiveGateway Gateway, CallActivity, BoundaryEvent, NotifyTask,
 * AutoTask, AutoMicroServiceTask, EventSupportTask, TimingWaitTask; any other stencil gives a plain
 * FlowNode. An element's id is its resourceId and its type the stencil id; its fields are filled from its
 * properties by name (nested objects into their classes), and the properties are kept for
 * {@link FlowElement#getAttributeValue(String)}. A node's "outgoing" names its flows, a flow's
 * "target" its target node.
 */
public class BpmnJsonConverter {

	/**
	 * A stencil id missing from this map is read as a plain FlowNode.
	 */
	private static final Map<String, Class<? extends FlowElement>> STENCILS = new HashMap<>();

	static {
		STENCILS.put("StartSignalEvent", StartEvent.class);
		STENCILS.put("EndNoneEvent", EndEvent.class);
		STENCILS.put("SequenceFlow", SequenceFlow.class);
		STENCILS.put("UserTask", UserTask.class);
		STENCILS.put("YunzhijiaTask", YunzhijiaTask.class);
		STENCILS.put("ExclusiveGateway", Gateway.class);
		STENCILS.put("CallActivity", CallActivity.class);
		STENCILS.put("BoundaryEvent", BoundaryEvent.class);
		STENCILS.put("NotifyTask", NotifyTask.class);
		STENCILS.put("AutoTask", AutoTask.class);
		STENCILS.put("AutoMicroServiceTask", AutoMicroServiceTask.class);
		STENCILS.put("EventSupportTask", EventSupportTask.class);
		STENCILS.put("TimingWaitTask", TimingWaitTask.class);
	}

	public BpmnModel convertToBpmnModel(String graphJson) {
		JSONObject diagram = JSON.parseObject(graphJson);
		JSONObject processProperties = properties(diagram);
		// The process id comes from "process_id", not from a property named id, so it is set after
		// the fill.
		Process process = fill(processProperties, Process.class);
		process.setId(processProperties.getString("process_id"));
		// A diagram without "childShapes" fails at the loop below.
		JSONArray shapes = diagram.getJSONArray("childShapes");
		// First pass: build every element before linking any. A node's "outgoing" may name a flow
		// that comes later in the array.
		for (Object obj : shapes) {
			JSONObject shape = (JSONObject) obj;
			// Every shape needs a "stencil" object.
			String stencil = shape.getJSONObject("stencil").getString("id");
			JSONObject properties = properties(shape);
			FlowElement element = fill(properties, STENCILS.getOrDefault(stencil, FlowNode.class));
			// The id and type are set after the fill, so properties named "id" or "type" cannot
			// override the resourceId or the stencil id.
			element.setId(shape.getString("resourceId"));
			element.setType(stencil);
			element.setProperties(properties);
			// When two shapes share a resourceId, the later shape replaces the earlier one.
			process.addFlowElement(element);
		}
		// Second pass: now that every id resolves, record the ids at each end of each flow.
		for (Object obj : shapes) {
			JSONObject shape = (JSONObject) obj;
			FlowElement element = process.getFlowElement(shape.getString("resourceId"), true);
			if (element instanceof SequenceFlow) {
				// A flow with no "target" keeps a null targetRef and stays unlinked at that end.
				JSONObject target = shape.getJSONObject("target");
				((SequenceFlow) element).setTargetRef(target == null ? null : target.getString("resourceId"));
			} else if (shape.getJSONArray("outgoing") != null) {
				for (Object out : shape.getJSONArray("outgoing")) {
					// An unknown id gives null here, and the instanceof check below skips it.
					FlowElement flow = process.getFlowElement(((JSONObject) out).getString("resourceId"), true);
					// a node's outgoing may also name its boundary events
					if (flow instanceof SequenceFlow) {
						((SequenceFlow) flow).setSourceRef(element.getId());
					}
				}
			}
		}
		// Third pass: turn the ids into elements and fill each node's flow lists. Each flow is
		// added once per conversion.
		for (SequenceFlow flow : process.findFlowElementsOfType(SequenceFlow.class, true)) {
			FlowElement source = flow.getSourceRef() == null ? null : process.getFlowElement(flow.getSourceRef(), true);
			FlowElement target = flow.getTargetRef() == null ? null : process.getFlowElement(flow.getTargetRef(), true);
			flow.setSourceFlowElement(source);
			flow.setTargetFlowElement(target);
			// When the source is null or is not a FlowNode, no flow list is updated at that end.
			if (source instanceof FlowNode) {
				((FlowNode) source).getOutgoingFlows().add(flow);
			}
			if (target instanceof FlowNode) {
				((FlowNode) target).getIncomingFlows().add(flow);
			}
		}
		BpmnModel model = new BpmnModel();
		model.setMainProcess(process);
		return model;
	}

	/**
	 * A missing "properties" counts as an empty object, so the fill gives default field values.
	 */
	private static JSONObject properties(JSONObject shape) {
		JSONObject properties = shape.getJSONObject("properties");
		return properties == null ? new JSONObject() : properties;
	}

	private static <T> T fill(JSONObject properties, Class<T> type) {
		// Fields are filled by name through JSON text. SupportNonPublicField lets private fields
		// with no setter be set, as most model fields here are.
		return JSON.parseObject(properties.toJSONString(), type, Feature.SupportNonPublicField);
	}
}
