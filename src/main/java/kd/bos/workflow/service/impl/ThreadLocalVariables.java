package kd.bos.workflow.service.impl;

/**
 * The process type of the no-code flow the current thread serves (null for other requests); the
 * history lists it is set for show only processes of that type.
 */
public class ThreadLocalVariables {

	private static final ThreadLocal<String> PROCESS_TYPE = new ThreadLocal<>();

	private ThreadLocalVariables() {
	}

	public static String get() {
		// Per thread: a value set on one thread is not seen by another.
		return PROCESS_TYPE.get();
	}
}
