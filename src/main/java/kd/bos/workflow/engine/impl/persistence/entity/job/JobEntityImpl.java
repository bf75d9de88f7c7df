/*
 * Adds the executable job's state, source, dates, lock, run result and organization to the shared
 * job fields, each read or written as one property of the DynamicObject. It also parses the repeat
 * text into a RepeatJobModel.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

/**
 * An executable job; workflow jobs are of entity wf_job, business-event jobs extend it.
 */
public class JobEntityImpl extends AbstractJobEntityImpl implements JobEntity {

	@Override
	public Long getRootJobId() {
		return dynamicObject.getLong("rootJobId");
	}

	@Override
	public void setRootJobId(Long rootJobId) {
		dynamicObject.set("rootJobId", rootJobId);
	}

	@Override
	public String getState() {
		return dynamicObject.getString("state");
	}

	@Override
	public void setState(String state) {
		// State is stored as text; JobEntityManagerImpl.insert sets CREATED's number when it is
		// empty.
		dynamicObject.set("state", state);
	}

	@Override
	public String getSource() {
		// The source tells which storage holds the job; insert fills in the workflow source when
		// it is empty.
		return dynamicObject.getString("source");
	}

	@Override
	public void setSource(String source) {
		dynamicObject.set("source", source);
	}

	@Override
	public void setCreateDate(Date createDate) {
		dynamicObject.set("createDate", createDate);
	}

	@Override
	public Date getModifyDate() {
		return dynamicObject.getDate("modifyDate");
	}

	@Override
	public void setModifyDate(Date modifyDate) {
		dynamicObject.set("modifyDate", modifyDate);
	}

	@Override
	public Date getLockExpirationTime() {
		return dynamicObject.getDate("lockExpirationTime");
	}

	@Override
	public void setLockExpirationTime(Date lockExpirationTime) {
		dynamicObject.set("lockExpirationTime", lockExpirationTime);
	}

	@Override
	public String getExecutor() {
		return dynamicObject.getString("executor");
	}

	@Override
	public void setExecutor(String executor) {
		dynamicObject.set("executor", executor);
	}

	@Override
	public boolean isSuccess() {
		// Only a stored Boolean TRUE reads as success; a null value reads as false.
		return Boolean.TRUE.equals(dynamicObject.get("success"));
	}

	@Override
	public void setSuccess(boolean success) {
		dynamicObject.set("success", success);
	}

	@Override
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	@Override
	public void setEndTime(Date endTime) {
		dynamicObject.set("endTime", endTime);
	}

	@Override
	public Long getDuration() {
		return dynamicObject.getLong("duration");
	}

	@Override
	public void setDuration(Long duration) {
		dynamicObject.set("duration", duration);
	}

	@Override
	public Long getOrgUnitId() {
		return dynamicObject.getLong("orgUnitId");
	}

	@Override
	public void setOrgUnitId(Long orgUnitId) {
		dynamicObject.set("orgUnitId", orgUnitId);
	}

	@Override
	public String getOrgViewId() {
		return dynamicObject.getString("orgViewId");
	}

	@Override
	public void setOrgViewId(String orgViewId) {
		dynamicObject.set("orgViewId", orgViewId);
	}

	@Override
	public RepeatJobModel getRepeatJobModel() {
		// An empty repeat gives null without parsing. Any other text is parsed afresh on each
		// call, so the model always follows the current repeat value.
		String repeat = getRepeat();
		return WfUtils.isEmpty(repeat) ? null : SerializationUtils.fromJsonString(repeat, RepeatJobModel.class);
	}
}
