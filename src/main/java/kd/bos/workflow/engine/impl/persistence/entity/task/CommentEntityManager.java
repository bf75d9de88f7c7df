package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of approval comments (entity wf_hicomment).
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

	/** The comments of the given tasks. */
	List<CommentEntity> findByTaskIds(List<Long> taskIds);
}
