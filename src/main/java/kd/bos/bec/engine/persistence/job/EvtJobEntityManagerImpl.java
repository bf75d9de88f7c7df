/*
 * Manages executable business-event jobs of entity evt_job. Before the generic insert it fills in
 * defaults: an ORM-generated id when missing, the root job id, and the create and modify dates.
 * insertJobEntity wraps insert and always reports true, so a failure reaches callers only as an
 * exception.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;

import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtJobEntityManagerImpl extends AbstractEntityManager<EvtJobEntity> implements EvtJobEntityManager {

	public EvtJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EvtJobEntity> getManagedEntityClass() {
		return EvtJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "evt_job";
	}

	/**
	 * Stores the job as EvtJobDAO does: a new job gets its id and is its own root job, and the
	 * job is dated now.
	 */
	@Override
	public void insert(EvtJobEntity job) {
		if (WfUtils.isEmpty(job.getId())) {
			job.setId(ORM.create().genLongId(job.getDynamicObject().getDataEntityType()));
		}
		// Checked after the id step, so a new job without a root becomes its own root: id 101
		// gives root 101.
		if (WfUtils.isEmpty(job.getRootJobId())) {
			job.setRootJobId(job.getId());
		}
		// One timestamp serves both dates, so a new job's create and modify dates are equal; an
		// already set create date is kept.
		Date now = WfUtils.now();
		if (job.getCreateDate() == null) {
			job.setCreateDate(now);
		}
		job.setModifyDate(now);
		super.insert(job);
	}

	@Override
	public boolean insertJobEntity(EvtJobEntity job) {
		insert(job);
		return true;
	}
}
