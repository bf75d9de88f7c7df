/*
 * Holds one approval-record row as a mutable bean: each getter and setter stores and returns its
 * value with no checks or conversion. A new item therefore has null in every object field, 0 in
 * formatTime, and false in callActivity and delegate until they are set. It is Serializable, so
 * every field, including links, goes into its serialized form, and the list and maps put in links
 * must themselves be serializable for that to succeed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One row of a bill's approval record: a node, who handled it and how, and when.
 */
public class ApprovalRecordItem implements Serializable {

	/**
	 * Fixed at 1. If it changed, objects serialized under the old value would fail to deserialize
	 * with InvalidClassException, while adding or removing fields under the same value stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String activityId;
	private String activityName;
	private String subactivityname;
	private String nodeType;
	private String procInstId;
	private String taskId;
	private String commentId;
	private String bizIdentifyKey;
	private String businessKey;
	private String entityNumber;
	private String group;
	private String groupDecisionType;
	/**
	 * time, formatTime and formatStrTime are stored independently; setting one does not update the
	 * others.
	 */
	private String time;
	/**
	 * Primitive long: an unset value reads as 0, not null, so a 0 cannot be told apart from a time
	 * that was never set.
	 */
	private long formatTime;
	private String formatStrTime;
	private String result;
	private String decisionType;
	private String handleState;
	private String message;
	private String addSignMsg;
	/**
	 * Primitive booleans, here and in delegate, default to false when never set.
	 */
	private boolean callActivity;
	/**
	 * Wrapped Long, unlike formatTime, so it is null when no user is set; unboxing it into a long
	 * then throws NullPointerException.
	 */
	private Long userId;
	private String userStr;
	private String userNameFormat;
	private String assignee;
	private Long ownerId;
	private boolean delegate;
	private String terminalWay;
	/**
	 * Holds an image path as a string; RPAUtil.getRPAApprovalRecordAvatar returns one such path.
	 */
	private String avatar;
	/**
	 * Each map is one link; RPAUtil.createViewLogLink builds a one-element list whose map has the
	 * keys name, type and groupId.
	 */
	private List<Map<String, String>> links;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getSubactivityname() {
		return subactivityname;
	}

	public void setSubactivityname(String subactivityname) {
		this.subactivityname = subactivityname;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroupDecisionType() {
		return groupDecisionType;
	}

	public void setGroupDecisionType(String groupDecisionType) {
		this.groupDecisionType = groupDecisionType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getFormatTime() {
		return formatTime;
	}

	public void setFormatTime(long formatTime) {
		this.formatTime = formatTime;
	}

	public String getFormatStrTime() {
		return formatStrTime;
	}

	public void setFormatStrTime(String formatStrTime) {
		this.formatStrTime = formatStrTime;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDecisionType() {
		return decisionType;
	}

	public void setDecisionType(String decisionType) {
		this.decisionType = decisionType;
	}

	public String getHandleState() {
		return handleState;
	}

	public void setHandleState(String handleState) {
		this.handleState = handleState;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAddSignMsg() {
		return addSignMsg;
	}

	public void setAddSignMsg(String addSignMsg) {
		this.addSignMsg = addSignMsg;
	}

	public boolean isCallActivity() {
		return callActivity;
	}

	public void setCallActivity(boolean callActivity) {
		this.callActivity = callActivity;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserStr() {
		return userStr;
	}

	public void setUserStr(String userStr) {
		this.userStr = userStr;
	}

	public String getUserNameFormat() {
		return userNameFormat;
	}

	public void setUserNameFormat(String userNameFormat) {
		this.userNameFormat = userNameFormat;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isDelegate() {
		return delegate;
	}

	public void setDelegate(boolean delegate) {
		this.delegate = delegate;
	}

	public String getTerminalWay() {
		return terminalWay;
	}

	public void setTerminalWay(String terminalWay) {
		this.terminalWay = terminalWay;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this item; it
	 * is null until setLinks is called.
	 */
	public List<Map<String, String>> getLinks() {
		return links;
	}

	/**
	 * Keeps the caller's list by reference, so later changes the caller makes to it show in this
	 * item.
	 */
	public void setLinks(List<Map<String, String>> links) {
		this.links = links;
	}
}
