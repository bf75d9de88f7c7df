/*
 * Serializable tree node of the bill relation graph: one bill's identity and display data, plus
 * the nodes that follow it. The targets list exists from construction, and getTargets hands out
 * that same list, so callers build the tree by adding to it. copy walks the targets recursively to
 * give a tree of new nodes that share only the immutable String and Long values.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

/**
 * A bill in the bill relation graph, with the bills that follow it (its targets). A virtual node
 * only pads a tree to the depth of the others.
 */
public class BillRelation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uniqueKey;
	private String entityNumber;
	private String businessKey;
	private String entityName;
	private String status;
	private String billNo;
	private Long activityInstId;
	private boolean hasCustomRelation;
	private boolean virtual;
	/**
	 * Never null as created; getTargets returns this very list, so changes made through it reshape
	 * the tree.
	 */
	private List<BillRelation> targets = new ArrayList<>();

	/** A copy of this node and of the tree under it. */
	public BillRelation copy() {
		BillRelation copy = new BillRelation();
		copy.uniqueKey = uniqueKey;
		copy.entityNumber = entityNumber;
		copy.businessKey = businessKey;
		copy.entityName = entityName;
		copy.status = status;
		copy.billNo = billNo;
		copy.activityInstId = activityInstId;
		copy.hasCustomRelation = hasCustomRelation;
		copy.virtual = virtual;
		// Each target is copied by a recursive call, so the structure must be acyclic; a subtree
		// shared by two parents comes out as two separate copies.
		for (BillRelation target : targets) {
			copy.targets.add(target.copy());
		}
		return copy;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	/** The key of the bill, as BizFlowGraphUtil.getUniqueKey makes it. */
	public void setUniqueKey(String entityNumber, String businessKey) {
		// Joins the two with an underscore, so entity "ab" and key "100" give "ab_100"; a null
		// part becomes the text "null".
		this.uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Long getActivityInstId() {
		return activityInstId;
	}

	public void setActivityInstId(Long activityInstId) {
		this.activityInstId = activityInstId;
	}

	public boolean isHasCustomRelation() {
		return hasCustomRelation;
	}

	public void setHasCustomRelation(boolean hasCustomRelation) {
		this.hasCustomRelation = hasCustomRelation;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * The live list, not a copy.
	 */
	public List<BillRelation> getTargets() {
		return targets;
	}
}
