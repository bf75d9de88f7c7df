package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Reads its settings from the configuration centre on each call: wf.asyncExecutorNumberOfRetries
 * (3), wf.asyncJobLockTimeInMillis (five minutes) and wf.retryWaitTimeInMillis (ten seconds). Its lock owner is fixed when it is built.
 */
public class DefaultAsyncExecutor implements AsyncExecutor {
	/**
	 * A random owner per instance, so a new executor never owns jobs an earlier one locked.
	 */
	private final String lockOwner = UUID.randomUUID().toString();

	private static int intSetting(String key, int defaultValue) {
		Object value = WfConfigurationUtil.getConfigCenterVal(key);
		// Spaces around a setting are allowed, but a value that is not an integer throws
		// NumberFormatException instead of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	@Override
	public int getNumberOfRetries() {
		return intSetting("wf.asyncExecutorNumberOfRetries", 3);
	}

	@Override
	public int getAsyncJobLockTimeInMillis() {
		// 5 * 60 * 1000 = 300000 ms.
		return intSetting("wf.asyncJobLockTimeInMillis", 5 * 60 * 1000);
	}

	@Override
	public int getRetryWaitTimeInMillis() {
		return intSetting("wf.retryWaitTimeInMillis", 10 * 1000);
	}

	@Override
	public String getLockOwner() {
		return lockOwner;
	}

	@Override
	public String toString() {
		return "AsyncExecutor[" + lockOwner + "]";
	}
}
