package kd.bos.workflow.bpmn.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A process of a model and its elements, by id. The elements are held in one map (sub-process
 * contents included), so a lookup finds nested elements as well.
 */
public class Process {

	private String id;
	private String name;
	private String processType;
	private Boolean withdrawProcInAuditing;
	private List<ActivitiListener> executionListeners = new ArrayList<>();
	/** Class names of the process's plug-ins (IWorkflowPlugin), told of its start, end and withdraw. */
	private List<String> plugins = new ArrayList<>();
	/**
	 * Elements are kept in insertion order, which is shape order. A duplicate id replaces the
	 * value but keeps its first position.
	 */
	private Map<String, FlowElement> flowElements = new LinkedHashMap<>();
	/** Texts of the model's values by language, keyed by the value's path (BpmnModelUtil.getMultiLangFieldValue). */
	private Map<String, Map<String, String>> multiLangValues = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getProcessType() {
		return processType;
	}

	public Boolean getWithdrawProcInAuditing() {
		return withdrawProcInAuditing;
	}

	public List<ActivitiListener> getExecutionListeners() {
		return executionListeners;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public Map<String, Map<String, String>> getMultiLangValues() {
		return multiLangValues;
	}

	public void addFlowElement(FlowElement element) {
		// The id must be set before the element is added, because it is the key.
		flowElements.put(element.getId(), element);
	}

	public Collection<FlowElement> getFlowElements() {
		return flowElements.values();
	}

	public FlowElement getFlowElement(String id, boolean searchRecursive) {
		// One flat map holds all elements, so the flag does not change the result.
		return flowElements.get(id);
	}

	/**
	 * Results come in map order, and the flag does not change them.
	 */
	public <T> List<T> findFlowElementsOfType(Class<T> type, boolean recursive) {
		List<T> found = new ArrayList<>();
		for (FlowElement element : flowElements.values()) {
			if (type.isInstance(element)) {
				found.add(type.cast(element));
			}
		}
		return found;
	}

	/**
	 * The ids of the nodes on the process's normal path: those reached from a start event along
	 * sequence flows. Nodes reached only through a boundary event's flows lie inside its boundary.
	 */
	public Set<String> getNonBoundaryNodes() {
		Set<String> ids = new HashSet<>();
		// A process without a start event gives an empty set.
		Deque<FlowElement> todo = new ArrayDeque<>(findFlowElementsOfType(StartEvent.class, true));
		while (!todo.isEmpty()) {
			FlowElement node = todo.pop();
			// A node is expanded only the first time it is seen, so a cycle ends here. Elements
			// that are not FlowNodes are not followed.
			if (node instanceof FlowNode && ids.add(node.getId())) {
				for (SequenceFlow flow : ((FlowNode) node).getOutgoingFlows()) {
					// Flows whose target did not resolve are skipped.
					if (flow.getTargetFlowElement() != null) {
						todo.push(flow.getTargetFlowElement());
					}
				}
			}
		}
		return ids;
	}
}
