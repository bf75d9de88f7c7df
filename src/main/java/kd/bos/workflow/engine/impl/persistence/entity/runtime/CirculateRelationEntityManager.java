/*
 * Entity manager type for circulate relations, with no methods of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {
}
