package kd.bos.workflow.service;

/**
 * The workflow trace of the current thread: which job, if any, it is running.
 */
public class WfTraceType {
	private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

	private Object jobInfo;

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

	public Object getJobInfo() {
		return jobInfo;
	}

	public void clear() {
		CURRENT.remove();
	}
}
