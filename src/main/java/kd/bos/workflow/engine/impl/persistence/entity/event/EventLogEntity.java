package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The log of one business-event service run (log entity evt_loges), written through LogORM.
 */
public interface EventLogEntity extends Entity {

	/**
	 * The text of the run's log, kept in the content field.
	 */
	String getContent();

	void setContent(String content);
}
