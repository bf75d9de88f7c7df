package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Locks jobs to the executor and hands them to the platform's job queue.
 */
public class JobUtil {

	private JobUtil() {
	}

	/** The job belongs to the executor until its lock time has passed; then it may be acquired again. */
	public static void setJobLockProperty(JobEntity job, ProcessEngineConfigurationImpl processEngineConfiguration,
			AsyncExecutor asyncExecutor) {
		// Uses the engine's clock rather than the system time. With a lock time of 300000 ms, a
		// job locked at 10:00:00 may be acquired again from 10:05:00.
		Date now = processEngineConfiguration.getClock().getCurrentTime();
		job.setLockOwnerId(asyncExecutor.getLockOwner());
		job.setLockExpirationTime(new Date(now.getTime() + asyncExecutor.getAsyncJobLockTimeInMillis()));
	}

	public static void sendJobToMQ(JobEntity job) {
		// Same message as for a one-element list.
		sendJobToMQ(Collections.singletonList(job));
	}

	/**
	 * One message a job; its job info carries the parameter "job": the job's id, source, job type
	 * and handler type, from which the handler finds the job again.
	 */
	public static void sendJobToMQ(List<? extends JobEntity> jobs) {
		// An empty list publishes nothing. Jobs are published one at a time: if one publish
		// throws, the jobs before it are already sent and those after it are not.
		for (JobEntity job : jobs) {
			Map<String, Object> jobMap = new HashMap<>();
			jobMap.put("id", job.getId());
			jobMap.put("source", job.getSource());
			jobMap.put("jobType", job.getJobType());
			jobMap.put("jobHandlerType", job.getJobHandlerType());
			JobInfo jobInfo = new JobInfo();
			// The job info id and the message id are both the job id as a string; job 12345 gives
			// "12345" for each.
			jobInfo.setId(String.valueOf(job.getId()));
			jobInfo.getParams().put("job", jobMap);
			JobQueue.publish(new MessageInfo(String.valueOf(job.getId()), jobInfo));
		}
	}
}
