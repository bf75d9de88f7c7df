package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

/**
 * The fields of a timer or dead-letter business-event job.
 */
public abstract class AbstractEvtJobEntityImpl extends AbstractJobEntityImpl implements AbstractEvtJobEntity {

	@Override
	public Long getRootEventInstId() {
		return dynamicObject.getLong("rootEventInstId");
	}

	@Override
	public void setRootEventInstId(Long rootEventInstId) {
		dynamicObject.set("rootEventInstId", rootEventInstId);
	}

	@Override
	public String getBizKey() {
		return dynamicObject.getString("bizKey");
	}

	@Override
	public void setBizKey(String bizKey) {
		dynamicObject.set("bizKey", bizKey);
	}

	@Override
	public String getSrcTraceId() {
		return dynamicObject.getString("srcTraceId");
	}

	@Override
	public void setSrcTraceId(String srcTraceId) {
		dynamicObject.set("srcTraceId", srcTraceId);
	}

	@Override
	public String getExecutorServer() {
		return dynamicObject.getString("executorServer");
	}

	@Override
	public void setExecutorServer(String executorServer) {
		dynamicObject.set("executorServer", executorServer);
	}
}
