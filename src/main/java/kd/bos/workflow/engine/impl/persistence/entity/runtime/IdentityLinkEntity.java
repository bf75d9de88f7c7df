package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A participant of a running task (entity wf_participant).
 */
public interface IdentityLinkEntity extends Entity {

	Long getTaskId();

	Long getUserId();

	String getUserName();

	String getType();
}
