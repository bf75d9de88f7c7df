/*
 * Typed manager for history activity instances; it adds no methods of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {
}
