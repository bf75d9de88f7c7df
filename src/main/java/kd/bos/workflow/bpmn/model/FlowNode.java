package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the process graph, with the sequence flows that enter and leave it. A shape whose
 * stencil has no class of its own is read as a plain FlowNode.
 */
public class FlowNode extends FlowElement {

	/**
	 * Both lists start empty and are filled only by the converter's third pass, so they are never
	 * null after it.
	 */
	protected List<SequenceFlow> incomingFlows = new ArrayList<>();
	protected List<SequenceFlow> outgoingFlows = new ArrayList<>();

	public List<SequenceFlow> getIncomingFlows() {
		return incomingFlows;
	}

	public List<SequenceFlow> getOutgoingFlows() {
		return outgoingFlows;
	}
}
