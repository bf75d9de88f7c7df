/*
 * Stores task participants (entity wf_participant). Its deletion by filters loads each matching
 * row and deletes it on its own instead of issuing one bulk delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity> implements IdentityLinkEntityManager {

	public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
		return IdentityLinkEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_participant";
	}

	/** Deletes the participants one by one, so that each deletion is dispatched (the to-handle counts follow it). */
	@Override
	public void deleteByFilters(QFilter[] filters) {
		// Makes one delete per matching participant; when the filters match nothing, nothing is
		// deleted.
		for (IdentityLinkEntity participant : findByQueryFilters(filters)) {
			delete(participant);
		}
	}

	@Override
	public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
		// Returns participants of every type on the task.
		return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
	}
}
