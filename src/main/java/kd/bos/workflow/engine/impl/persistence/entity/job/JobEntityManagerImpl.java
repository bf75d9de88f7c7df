/*
 * Manages workflow jobs of entity wf_job and fills in a new job's defaults before the generic
 * insert stores it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {

	public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends JobEntity> getManagedEntityClass() {
		return JobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_job";
	}

	/**
	 * A new job gets its id, is its own root job, is stored in the workflow database (its source)
	 * and created; it is dated now.
	 */
	@Override
	public void insert(JobEntity job) {
		if (WfUtils.isEmpty(job.getId())) {
			// The id comes from the ORM for the job's entity type, and it must be set before the
			// root job id copies it.
			job.setId(ORM.create().genLongId(job.getDynamicObject().getDataEntityType()));
		}
		if (WfUtils.isEmpty(job.getRootJobId())) {
			// A job copied from another keeps the root id it was given; only a job without one
			// becomes its own root.
			job.setRootJobId(job.getId());
		}
		if (WfUtils.isEmpty(job.getSource())) {
			job.setSource(JobHandleStrategyFactory.getWFSource());
		}
		if (WfUtils.isEmpty(job.getState())) {
			job.setState(JobStateEnum.CREATED.getNumber());
		}
		Date now = WfUtils.now();
		if (job.getCreateDate() == null) {
			job.setCreateDate(now);
		}
		// The modify date is set on every insert, while a create date that was already given is
		// kept.
		job.setModifyDate(now);
		super.insert(job);
	}
}
