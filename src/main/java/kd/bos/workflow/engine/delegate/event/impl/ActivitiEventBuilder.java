package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Builds the events the engine dispatches.
 */
public class ActivitiEventBuilder {

	/**
	 * Holds only static factories.
	 */
	private ActivitiEventBuilder() {
	}

	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
		// The event keeps the very type and entity objects it was given.
		return new ActivitiEntityEvent() {
			@Override
			public ActivitiEventType getType() {
				return type;
			}

			@Override
			public Object getEntity() {
				return entity;
			}
		};
	}

	/**
	 * An event about a job or a listener run asynchronously: its name, the node, execution,
	 * process, bill and job it concerns, and its cause.
	 */
	public static ActivitiAsyncMessageEvent createAsyncMessageEvent(ActivitiEventType type, String name, Object data, String activityId,
			Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey, Long jobId, String entityNumber,
			Throwable cause) {
		// Passed in the constructor's order; swapping two Longs or two Strings here would still
		// compile.
		return new ActivitiAsyncMessageEvent(type, name, data, activityId, executionId, processInstanceId, processDefinitionId, businessKey,
				jobId, entityNumber, cause);
	}
}
