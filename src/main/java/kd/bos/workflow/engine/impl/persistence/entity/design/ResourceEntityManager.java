package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ResourceEntityManager extends EntityManager<ResourceEntity> {
}
