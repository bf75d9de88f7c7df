package kd.bos.bec.engine;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * The business-event centre's system parameters, read from the configuration centre.
 */
public class BecSystemParamterUtils {

	/**
	 * Only static readers of configuration values; never instantiated.
	 */
	private BecSystemParamterUtils() {
	}

	/** How many due timer jobs one acquisition takes: bec.querytimerJobCount, 50 by default. */
	public static int getQuerytimerJobCount() {
		Object value = WfConfigurationUtil.getConfigCenterVal("bec.querytimerJobCount");
		// A set value is trimmed and parsed; one that is not a whole number throws
		// NumberFormatException instead of falling back to 50.
		return value == null ? 50 : Integer.parseInt(value.toString().trim());
	}

	/** How many days the event centre keeps its data: bec.retentionTime, 15 by default. */
	public static Integer getRetentionTime() {
		Object value = WfConfigurationUtil.getConfigCenterVal("bec.retentionTime");
		return value == null ? 15 : Integer.valueOf(value.toString().trim());
	}
}
