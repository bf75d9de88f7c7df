package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.jobexecutor.StartProcessJobHandler;

/**
 * What the engine asks of a job's type.
 */
public class RuntimeUtil {

	private RuntimeUtil() {
	}

	/** Whether a job of this type runs the process of its bill (addressing, or its start job), which marks the bill as executing. */
	public static boolean isRunningJob(String jobHandlerType) {
		// Only these two types count; continuing or triggering jobs do not mark the bill as
		// executing.
		return "address-process-event".equals(jobHandlerType) || StartProcessJobHandler.TYPE.equals(jobHandlerType);
	}

	/**
	 * Whether a dead-letter job of a process that has ended is kept as a failed job. The jobs that
	 * only move the process on (addressing, starting, continuing, triggering) have nothing left to
	 * do and are just deleted; any other job did work of its own, which someone may still need to
	 * redo. The job's configuration does not change the answer.
	 */
	public static boolean isNeedToRemoveFailedJob(String handlerType, String handlerCfg) {
		// String.valueOf turns a null type into "null", which takes the default branch and returns
		// true.
		switch (String.valueOf(handlerType)) {
			case "address-process-event":
			case "start-process-event":
			case "async-continuation":
			case "multi-async-continuation":
			case "async-trigger":
				return false;
			default:
				return true;
		}
	}
}
