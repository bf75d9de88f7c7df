package kd.bos.workflow.engine.impl.util;

/**
 * What the job handlers ask of a job's type.
 */
public class RuntimeUtil {

	private RuntimeUtil() {
	}

	/** Whether a job of this type runs the process of its bill (addressing), which marks the bill as executing. */
	public static boolean isRunningJob(String jobHandlerType) {
		return "address-process-event".equals(jobHandlerType);
	}
}
