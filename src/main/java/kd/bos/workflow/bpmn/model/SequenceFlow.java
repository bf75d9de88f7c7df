/*
 * Joins a source node and a target node, first by id, then by object. BpmnJsonConverter fills
 * targetRef from the flow's own target and sourceRef from the node whose outgoing names the flow,
 * then looks both ids up; an id left null or unknown leaves the matching element null.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A flow from one node to another; it may say how the target node's bills are found from the
 * source's.
 */
public class SequenceFlow extends FlowElement {

	private String sourceRef;
	private String targetRef;
	/**
	 * Stays null until all refs are collected and resolved.
	 */
	private FlowElement sourceFlowElement;
	private FlowElement targetFlowElement;
	private BillRelationshipModel billRelationshipModel;

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public FlowElement getSourceFlowElement() {
		return sourceFlowElement;
	}

	public void setSourceFlowElement(FlowElement sourceFlowElement) {
		this.sourceFlowElement = sourceFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	public BillRelationshipModel getBillRelationshipModel() {
		return billRelationshipModel;
	}
}
