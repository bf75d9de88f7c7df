package kd.bos.workflow.engine.impl.asyncexecutor;

/**
 * The settings the engine's job executor runs jobs with.
 */
public interface AsyncExecutor {

	/** How often a failing job is tried before it becomes a dead letter. */
	int getNumberOfRetries();

	/** How long a job stays locked to this executor after it was handed out. */
	int getAsyncJobLockTimeInMillis();

	/** Who the jobs locked by this executor belong to. */
	String getLockOwner();

	/** How long a failed job waits, as a timer job, before it is tried again. */
	int getRetryWaitTimeInMillis();
}
