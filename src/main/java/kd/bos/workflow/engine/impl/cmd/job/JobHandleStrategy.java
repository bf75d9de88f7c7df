package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * How the jobs of one source (see JobHandleStrategyFactory) are found and changed.
 */
public interface JobHandleStrategy {

	/**
	 * LocalJobHandleStrategy makes every lookup and write through this, so it must be set before
	 * any other call.
	 */
	void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

	/**
	 * The source the factory chose this strategy for; JobHandleStrategyFactory.getDBRouteKey turns
	 * it into a route key.
	 */
	void setSource(String source);

	/** The jobs of the route whose lock has expired while they were not finished. */
	<T extends JobEntity> List<T> findExpiredJobs(String dbKey);

	/**
	 * The job a queue message names (its map holds the job's id, source, jobType and
	 * jobHandlerType), or null when it is gone or already finished.
	 */
	JobEntity extraMessageToJob(Map<String, Object> jobJson);

	/** The job, or null; unless includeFinished, a completed or errored job counts as gone. */
	JobEntity findJob(Long jobId, boolean includeFinished);

	/** Writes the job's state, executor, retries and message, and that its run ended now, with success or not. */
	void updateJobState(JobEntity job, boolean success);

	/** Records, in the workflow database, that a job stored elsewhere is finished. */
	void notifyJobFinished(JobEntity job);

	/**
	 * Removes the job's row, so unlike updateJobState nothing of how it ended is kept.
	 */
	void deleteJob(JobEntity job);

	/**
	 * Stores the error as the job's message and marks its run as ended without success.
	 */
	void updateJobErrorMsg(Long jobId, String error);
}
