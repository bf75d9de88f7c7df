/*
 * Dead-letter job manager that adds nothing to the generic entity manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {
}
