/*
 * Participant storage that can also list a task's participants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

	/** The participants of the task. */
	List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId);
}
