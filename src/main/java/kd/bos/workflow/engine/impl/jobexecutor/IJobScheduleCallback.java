package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * Asked, when a job is about to be scheduled, whether it is to be scheduled at all.
 */
public interface IJobScheduleCallback {

	/**
	 * false means the job is not scheduled.
	 */
	boolean isValidate();
}
