package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Builds the events the engine dispatches.
 */
public class ActivitiEventBuilder {

	private ActivitiEventBuilder() {
	}

	public static ActivitiEntityEvent createEntityEvent(ActivitiEventType type, Object entity) {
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
}
