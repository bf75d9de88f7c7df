package kd.bos.bec.engine.cmd.job;

import java.util.List;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Business-event jobs: executable ones in t_evt_jobrecord of their route, timer and dead-letter
 * ones in the workflow database.
 */
public class EvtJobHandleStrategy implements JobHandleStrategy, ILocalJobHandleStrategy {
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	protected String source;

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends JobEntity> List<T> findExpiredJobs(String dbKey) {
		return (List<T>) new EvtJobDAO().findExpiredJobs(dbKey);
	}

	@Override
	public boolean exsitDeadLetterJob(Long id) {
		return QueryServiceHelper.exists("evt_deadletterjob", id);
	}
}
