/*
 * Adapts the workflow engine's job handling to business-event jobs. Executable jobs are looked up,
 * updated and deleted through EvtJobDAO, most calls using the database route that source resolves
 * to, while dead-letter checks query evt_deadletterjob. Call setSource and
 * setProcessEngineConfiguration first, because dbKey reads source and notifyJobFinished uses the
 * configuration. Finishing a job copies it into the workflow job history before it is deleted from
 * its route.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.job.LocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Business-event jobs: executable ones in t_evt_jobrecord of their route (the source), timer and
 * dead-letter ones in the workflow database. A finished job of a business route is recorded in
 * the workflow database's job history and removed from its route.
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

	/**
	 * The route key is resolved from source on every call, so a later setSource takes effect at
	 * once.
	 */
	private String dbKey() {
		return JobHandleStrategyFactory.getDBRouteKey(source);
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

	@Override
	public JobEntity extraMessageToJob(Map<String, Object> jobJson) {
		// The message carries only the job's id, which must be a Number. The job is reloaded from
		// its route, and a finished job yields null.
		return findJob(((Number) jobJson.get("id")).longValue(), false);
	}

	@Override
	public JobEntity findJob(Long jobId, boolean includeFinished) {
		EvtJobEntity job = new EvtJobDAO().findById(jobId, dbKey());
		// `&&` binds tighter than `||`. A missing job gives null. A finished job with
		// includeFinished false gives null, and with true it is returned.
		return job == null || !includeFinished && LocalJobHandleStrategy.isFinished(job) ? null : job;
	}

	@Override
	public void updateJobState(JobEntity job, boolean success) {
		job.setSuccess(success);
		job.setEndTime(WfUtils.now());
		EvtJobDAO dao = new EvtJobDAO();
		// The job must be an EvtJobEntity, as the cast on the next call requires. State, row and
		// error message are written in three separate DAO calls.
		dao.updateState(dbKey(), job);
		dao.update(dbKey(), (EvtJobEntity) job);
		dao.updateErrorMsg(dbKey(), job.getId(), job.getExceptionMessage());
	}

	@Override
	public void notifyJobFinished(JobEntity job) {
		// The history copy comes before the delete, while the job's data is still whole.
		processEngineConfiguration.getHistoricJobRecordEntityManager().copyAndInsert(job);
		deleteJob(job);
	}

	@Override
	public void deleteJob(JobEntity job) {
		new EvtJobDAO().deleteJob((EvtJobEntity) job);
	}

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		new EvtJobDAO().updateErrorMsg(dbKey(), jobId, error);
	}
}
