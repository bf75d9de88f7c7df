/*
 * Stores approval comments (entity wf_hicomment) and loads the comments of a set of tasks in one
 * query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class CommentEntityManagerImpl extends AbstractEntityManager<CommentEntity> implements CommentEntityManager {

	public CommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends CommentEntity> getManagedEntityClass() {
		return CommentEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hicomment";
	}

	@Override
	public List<CommentEntity> findByTaskIds(List<Long> taskIds) {
		// Uses an "in" filter, so one query covers all the given tasks.
		return findByQueryFilters(new QFilter[] { new QFilter("taskId", "in", taskIds) });
	}
}
