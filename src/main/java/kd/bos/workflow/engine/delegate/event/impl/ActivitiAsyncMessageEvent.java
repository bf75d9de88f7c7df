/*
 * Holds the data of an asynchronous job or listener event, fixed at construction, so listeners on
 * the event dispatcher can read it through getters. The constructor is package-private, so code
 * outside this package builds instances through the builder's factory.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * An event about a job or a listener run asynchronously (ActivitiEventBuilder.createAsyncMessageEvent).
 */
public class ActivitiAsyncMessageEvent implements ActivitiEvent {

	/**
	 * Decides which listeners receive the event, because the dispatcher matches it against each
	 * registration's types.
	 */
	private final ActivitiEventType type;
	private final String name;
	private final Object data;
	private final String activityId;
	/**
	 * The ids are boxed Longs, so an event that concerns no execution, process or job can carry
	 * null.
	 */
	private final Long executionId;
	private final Long processInstanceId;
	private final Long processDefinitionId;
	private final String businessKey;
	private final Long jobId;
	private final String entityNumber;
	/**
	 * May be null, since the constructor checks no argument.
	 */
	private final Throwable cause;

	/**
	 * Stores each argument as given, without validation; data is kept by reference, so later
	 * changes to a mutable object show through getData.
	 */
	ActivitiAsyncMessageEvent(ActivitiEventType type, String name, Object data, String activityId, Long executionId, Long processInstanceId,
			Long processDefinitionId, String businessKey, Long jobId, String entityNumber, Throwable cause) {
		this.type = type;
		this.name = name;
		this.data = data;
		this.activityId = activityId;
		this.executionId = executionId;
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.businessKey = businessKey;
		this.jobId = jobId;
		this.entityNumber = entityNumber;
		this.cause = cause;
	}

	@Override
	public ActivitiEventType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public String getActivityId() {
		return activityId;
	}

	public Long getExecutionId() {
		return executionId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Throwable getCause() {
		return cause;
	}
}
