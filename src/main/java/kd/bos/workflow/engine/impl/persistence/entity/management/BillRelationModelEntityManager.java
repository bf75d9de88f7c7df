/*
 * Entity manager type for bill relation models, with no methods of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillRelationModelEntityManager extends EntityManager<BillRelationModelEntity> {
}
