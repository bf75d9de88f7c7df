/*
 * Holds a bill calculator's input: the calculator creates it, and BpmnActivityBehavior, once the
 * type is set, fills in the source entity number and source keys before handing it to convert.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * What a bill calculator works from: its type, the flow's source and target nodes, the source
 * bills (entity and keys) and the calculator's own variables.
 */
public class BillCalculatorCtx {

	/**
	 * Null means the calculator does not handle the flow's bill relationship, and calculateBills
	 * then tries the next calculator.
	 */
	private String type;
	private FlowElement srcFlowElement;
	private FlowElement targetFlowElement;
	private String srcEntityNumber;
	private String tagEntityNumber;
	/**
	 * This list starts empty and has no setter, so callers add to it directly; calculateBills adds
	 * one key, the execution's business key.
	 */
	private List<String> srcPkIds = new ArrayList<>();
	private Map<String, Object> extraVariable = new HashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public FlowElement getSrcFlowElement() {
		return srcFlowElement;
	}

	public void setSrcFlowElement(FlowElement srcFlowElement) {
		this.srcFlowElement = srcFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	public String getSrcEntityNumber() {
		return srcEntityNumber;
	}

	public void setSrcEntityNumber(String srcEntityNumber) {
		this.srcEntityNumber = srcEntityNumber;
	}

	public String getTagEntityNumber() {
		return tagEntityNumber;
	}

	public void setTagEntityNumber(String tagEntityNumber) {
		this.tagEntityNumber = tagEntityNumber;
	}

	public List<String> getSrcPkIds() {
		return srcPkIds;
	}

	public Map<String, Object> getExtraVariable() {
		return extraVariable;
	}

	public void setExtraVariable(Map<String, Object> extraVariable) {
		this.extraVariable = extraVariable;
	}
}
