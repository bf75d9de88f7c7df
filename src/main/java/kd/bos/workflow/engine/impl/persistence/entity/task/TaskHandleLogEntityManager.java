/*
 * Entity manager type for task handle log entities, adding nothing to EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {
}
