/*
 * Stores user activity records (entity wf_hiuseractinst) and finds those of a process instance
 * that are still current.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity> implements HiUserActInstEntityManager {

	public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
		return HiUserActInstEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hiuseractinst";
	}

	@Override
	public List<HiUserActInstEntity> findCurrentUserActInsts(Long procInstId) {
		// A record counts as current while endTime is null. A process instance may have several
		// current records, one per open path, so a list is returned.
		return findByQueryFilters(new QFilter[] { new QFilter("proInstId", "=", procInstId), new QFilter("endTime", "is null", null) });
	}
}
