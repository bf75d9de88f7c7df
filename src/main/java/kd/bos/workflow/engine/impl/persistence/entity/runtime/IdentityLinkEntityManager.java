package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {
}
