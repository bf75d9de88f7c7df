package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * What every business-event job has besides a job's fields: the event instance it comes from and
 * the business keys and trace of its source, kept in its object.
 */
public interface AbstractEvtJobEntity extends AbstractJobEntity {

	/**
	 * Every accessor goes through the job's object, so values are stored with it; an implementer
	 * supplies only getDynamicObject.
	 */
	default Long getRootEventInstId() {
		return getDynamicObject().getLong("rootEventInstId");
	}

	default void setRootEventInstId(Long rootEventInstId) {
		getDynamicObject().set("rootEventInstId", rootEventInstId);
	}

	default String getBizKey() {
		return getDynamicObject().getString("bizKey");
	}

	default void setBizKey(String bizKey) {
		getDynamicObject().set("bizKey", bizKey);
	}

	default String getSrcTraceId() {
		return getDynamicObject().getString("srcTraceId");
	}

	default void setSrcTraceId(String srcTraceId) {
		getDynamicObject().set("srcTraceId", srcTraceId);
	}

	default String getExecutorServer() {
		return getDynamicObject().getString("executorServer");
	}

	default void setExecutorServer(String executorServer) {
		getDynamicObject().set("executorServer", executorServer);
	}
}
