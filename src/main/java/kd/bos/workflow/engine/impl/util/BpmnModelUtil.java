package kd.bos.workflow.engine.impl.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * Questions asked of process models.
 */
public class BpmnModelUtil {

	private BpmnModelUtil() {
	}

	public static boolean isBizFlow(String processType) {
		return ModelType.BizFlow.name().equals(processType);
	}

	/**
	 * The nodes a task at the node can be rejected to: every node on a path that leads to it, in
	 * the model's order. Gateways are passed through, not listed.
	 */
	public static List<FlowElement> getRejectNodes(BpmnModel model, String nodeId) {
		Set<String> before = new HashSet<>();
		Deque<FlowElement> todo = new ArrayDeque<>();
		// nodeId must name an element of the model: ArrayDeque takes no null.
		todo.push(model.getFlowElement(nodeId));
		while (!todo.isEmpty()) {
			FlowElement node = todo.pop();
			if (node instanceof FlowNode) {
				for (SequenceFlow flow : ((FlowNode) node).getIncomingFlows()) {
					FlowElement source = flow.getSourceFlowElement();
					// The node itself is never added, so a loop back to it does not make it its
					// own reject target. before.add also stops cycles from being walked twice.
					if (source != null && !nodeId.equals(source.getId()) && before.add(source.getId())) {
						todo.push(source);
					}
				}
			}
		}
		List<FlowElement> nodes = new ArrayList<>();
		for (FlowElement element : model.getMainProcess().getFlowElements()) {
			// Gateways were walked through to reach the nodes behind them, and are dropped only
			// here.
			if (before.contains(element.getId()) && !(element instanceof Gateway)) {
				nodes.add(element);
			}
		}
		return nodes;
	}

	/** Whether the node comes straight after a start event. */
	public static boolean isFirstNodeByModel(FlowNode node) {
		// One incoming flow from a start event is enough, even if others come from elsewhere.
		for (SequenceFlow flow : node.getIncomingFlows()) {
			if (flow.getSourceFlowElement() instanceof StartEvent) {
				return true;
			}
		}
		return false;
	}

	/** Whether a task of the category is a Yunzhijia task. */
	public static boolean instanceofYunzhijiaTask(String category) {
		return "YunzhijiaTask".equals(category);
	}

	/**
	 * The texts by language that the process instance's model keeps for the key, the path of a
	 * value such as "audit1.expireModel.timeControls.[tc1].operation.config"; without them, the
	 * default value as the current language's text.
	 */
	public static ILocaleString getMultiLangFieldValue(Long procInstId, String key, String defaultValue) {
		// The process instance must have a model; without one this call fails.
		Map<String, String> texts = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId).getMainProcess().getMultiLangValues().get(key);
		return texts == null ? new LocaleString(defaultValue) : LocaleString.fromMap(texts);
	}
}
