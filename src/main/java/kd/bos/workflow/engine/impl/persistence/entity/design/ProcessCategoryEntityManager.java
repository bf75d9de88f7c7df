package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of wf_processcategory. getOrCreateCategory looks first and inserts only when nothing is
 * found.
 */
public interface ProcessCategoryEntityManager extends EntityManager<ProcessCategoryEntity> {

	/** The id of the app's category of that process type under the parent (the top when null), made when there is none. */
	Long getOrCreateCategory(Long parentId, String appId, String processType);
}
