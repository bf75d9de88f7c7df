/*
 * Adds a lookup of many wf_resource rows by id to the shared entity operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

	List<ResourceEntity> findResourcesByIds(Collection<Long> ids);
}
