/*
 * Entity manager type for dead-letter business-event jobs; it adds no operations.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtDeadLetterJobEntityManager extends EntityManager<EvtDeadLetterJobEntity> {
}
