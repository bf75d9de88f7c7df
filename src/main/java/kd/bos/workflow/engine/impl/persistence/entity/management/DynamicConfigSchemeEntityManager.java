package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of dynamic configuration schemes, which it finds by their process definition.
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

	/** The schemes of the process definition (only its default one with onlyDefault), in the order they were made. */
	List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, boolean onlyDefault);
}
