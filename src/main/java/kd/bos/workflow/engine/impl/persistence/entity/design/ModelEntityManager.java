package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of wf_model; its finds wrap rows in ModelEntityImpl.
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

	/** The models with those ids, holding the given fields. */
	List<ModelEntity> findModelEntitiesByIds(List<Long> ids, String fields);
}
