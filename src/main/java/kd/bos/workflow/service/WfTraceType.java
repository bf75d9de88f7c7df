package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * The workflow trace of the current thread: which job, if any, it is running.
 */
public class WfTraceType {
	/**
	 * The trace stays on the thread until clear() is called, including on pooled threads that run
	 * later tasks.
	 */
	private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

	private TraceJobInfo jobInfo;

	public static WfTraceType get() {
		return CURRENT.get();
	}

	public static WfTraceType getOrCreate() {
		WfTraceType trace = CURRENT.get();
		if (trace == null) {
			trace = new WfTraceType();
			CURRENT.set(trace);
		}
		return trace;
	}

	/** The job this thread is running, or null. */
	public TraceJobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobEntity job) {
		// Replaces any earlier job info, together with its queued jobs and repeat model. The job
		// must not be null.
		jobInfo = new TraceJobInfo(job.getId());
	}

	/** The job this thread runs, and how it runs beside jobs of its lock key. */
	public void setJobInfo(JobEntity job, RepeatJobModel repeatJobModel) {
		setJobInfo(job);
		// Must follow setJobInfo(job), which creates a new TraceJobInfo and would drop a model set
		// earlier.
		jobInfo.repeatJobModel = repeatJobModel;
	}

	public void clear() {
		// Removes the current thread's trace, whichever instance this is called on.
		CURRENT.remove();
	}

	/** The running job, and the jobs created while it runs that are to be queued after it. */
	public static class TraceJobInfo {
		private final Long currentJobId;
		/**
		 * Callers add to this list through the getter; it starts empty for each job.
		 */
		private final List<JobEntity> jobsAfterJobExecute = new ArrayList<>();
		private RepeatJobModel repeatJobModel;

		public TraceJobInfo(Long currentJobId) {
			this.currentJobId = currentJobId;
		}

		public Long getCurrentJobId() {
			return currentJobId;
		}

		public List<JobEntity> getJobsAfterJobExecute() {
			return jobsAfterJobExecute;
		}

		public RepeatJobModel getRepeatJobModel() {
			return repeatJobModel;
		}
	}
}
