package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {
}
