package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * What every business-event job has besides a job's fields: the event instance it comes from and
 * the business keys and trace of its source.
 */
public interface AbstractEvtJobEntity extends AbstractJobEntity {

	Long getRootEventInstId();

	void setRootEventInstId(Long rootEventInstId);

	String getBizKey();

	void setBizKey(String bizKey);

	String getSrcTraceId();

	void setSrcTraceId(String srcTraceId);

	String getExecutorServer();

	void setExecutorServer(String executorServer);
}
