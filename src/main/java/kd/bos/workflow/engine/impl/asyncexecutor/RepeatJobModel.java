package kd.bos.workflow.engine.impl.asyncexecutor;

/**
 * How jobs that share a business lock key run: DISCARD drops a job whose key is held by a job of
 * the same type, SERIAL queues it until the holder is done, and BLOCK (the default) waits for the
 * key. A job keeps its model as JSON in its repeat field.
 */
public class RepeatJobModel {

	public enum JobLockedStrategy {
		DISCARD, SERIAL, BLOCK
	}

	/**
	 * Jobs that carry the same lock key compete for it.
	 */
	private String lockKey;
	/**
	 * BLOCK applies when no strategy is given, for example through the no-argument constructor or
	 * JSON without the field.
	 */
	private JobLockedStrategy repeatJobStrategy = JobLockedStrategy.BLOCK;

	public RepeatJobModel() {
	}

	public RepeatJobModel(String lockKey, JobLockedStrategy repeatJobStrategy) {
		this.lockKey = lockKey;
		this.repeatJobStrategy = repeatJobStrategy;
	}

	public String getLockKey() {
		return lockKey;
	}

	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}

	public JobLockedStrategy getRepeatJobStrategy() {
		return repeatJobStrategy;
	}

	public void setRepeatJobStrategy(JobLockedStrategy repeatJobStrategy) {
		this.repeatJobStrategy = repeatJobStrategy;
	}
}
