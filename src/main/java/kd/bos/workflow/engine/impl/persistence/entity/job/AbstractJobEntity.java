package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * What every kind of job has, executable, timer or dead letter, workflow or business event: the
 * handler that runs it and its configuration, the business object and process it belongs to, its
 * retries and last failure, and the traces it came from.
 */
public interface AbstractJobEntity extends Entity {

	String getJobType();

	void setJobType(String jobType);

	/**
	 * False unless true is stored.
	 */
	boolean isExclusive();

	void setExclusive(boolean exclusive);

	Long getExecutionId();

	void setExecutionId(Long executionId);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	/**
	 * 0 when the field holds no number.
	 */
	int getRetries();

	void setRetries(int retries);

	String getExceptionMessage();

	void setExceptionMessage(String exceptionMessage);

	Date getDuedate();

	void setDuedate(Date duedate);

	/**
	 * JSON of a RepeatJobModel; JobEntityImpl parses it.
	 */
	String getRepeat();

	void setRepeat(String repeat);

	String getJobHandlerType();

	void setJobHandlerType(String jobHandlerType);

	String getJobHandlerConfiguration();

	void setJobHandlerConfiguration(String jobHandlerConfiguration);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getOperation();

	void setOperation(String operation);

	String getElementId();

	void setElementId(String elementId);

	String getLockOwnerId();

	void setLockOwnerId(String lockOwnerId);

	/** The job that was running when this one was created. */
	Long getSrcJobId();

	void setSrcJobId(Long srcJobId);

	String getRootTraceNo();

	void setRootTraceNo(String rootTraceNo);

	String getBizTraceNo();

	void setBizTraceNo(String bizTraceNo);
}
