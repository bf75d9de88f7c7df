package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Jobs stored in the workflow database: the workflow's own (wf_job) and business-event ones
 * (evt_job), written through their entity managers in the caller's transaction. A finished job
 * keeps its row, which shows how it ended.
 */
public class LocalJobHandleStrategy implements JobHandleStrategy {
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	protected String source;

	/** Whether the job has run to its end, completed or errored. */
	public static boolean isFinished(JobEntity job) {
		// Only COMPLETED and ERRORED count as finished. CREATED, PREEXECUTING and EXECUTING are
		// the unfinished states findExpiredJobs looks at.
		return JobStateEnum.COMPLETED.getNumber().equals(job.getState())
				|| JobStateEnum.ERRORED.getNumber().equals(job.getState());
	}

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	/** The workflow jobs whose lock has expired before they finished. */
	@Override
	public <T extends JobEntity> List<T> findExpiredJobs(String dbKey) {
		// Only unfinished states are matched, so a completed or errored job whose lock has lapsed
		// is not returned.
		QFilter filter = new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(),
				JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() });
		// A lock that ends exactly now already counts as expired.
		filter.and("lockExpirationTime", "<=", WfUtils.now());
		@SuppressWarnings("unchecked")
		List<T> jobs = (List<T>) processEngineConfiguration.getJobEntityManager().findByQueryFilters(new QFilter[] { filter });
		return jobs;
	}

	@Override
	public JobEntity extraMessageToJob(Map<String, Object> jobJson) {
		// Only the message's id is read. It may arrive as any Number, so it is widened to long. A
		// finished job gives null, because finished jobs are excluded.
		return findJob(((Number) jobJson.get("id")).longValue(), false);
	}

	@Override
	public JobEntity findJob(Long jobId, boolean includeFinished) {
		// The id is looked up in wf_job first. evt_job is read only when wf_job has no such row.
		JobEntity job = processEngineConfiguration.getJobEntityManager().findById(jobId);
		if (job == null) {
			job = processEngineConfiguration.getEvtJobEntityManager().findById(jobId);
		}
		// && binds tighter than ||, so the result is null when the job is missing, or when it is
		// finished and finished jobs are excluded.
		return job == null || !includeFinished && isFinished(job) ? null : job;
	}

	@Override
	public void updateJobState(JobEntity job, boolean success) {
		job.setSuccess(success);
		job.setEndTime(WfUtils.now());
		// The modify date is set to the end time, so both hold the same instant.
		job.setModifyDate(job.getEndTime());
		// The entity's type picks the manager, so an evt_job row is only written through the
		// evt_job manager.
		if (job instanceof EvtJobEntity) {
			processEngineConfiguration.getEvtJobEntityManager().update((EvtJobEntity) job);
		} else {
			processEngineConfiguration.getJobEntityManager().update(job);
		}
	}

	/** The job's row in the workflow database already shows it finished. */
	@Override
	public void notifyJobFinished(JobEntity job) {
	}

	@Override
	public void deleteJob(JobEntity job) {
		if (job instanceof EvtJobEntity) {
			processEngineConfiguration.getEvtJobEntityManager().delete((EvtJobEntity) job);
		} else {
			processEngineConfiguration.getJobEntityManager().delete(job);
		}
	}

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		// includeFinished is true, so an error can still be recorded on a job that has already
		// ended. A missing job is ignored.
		JobEntity job = findJob(jobId, true);
		if (job != null) {
			job.setExceptionMessage(error);
			// Besides the message, this stamps a new end time and marks the run as failed.
			updateJobState(job, false);
		}
	}
}
