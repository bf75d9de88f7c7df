package kd.bos.bec.engine;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * The business-event centre's system parameters, read from the configuration centre.
 */
public class BecSystemParamterUtils {

	private BecSystemParamterUtils() {
	}

	/** How many due timer jobs one acquisition takes: bec.querytimerJobCount, 50 by default. */
	public static int getQuerytimerJobCount() {
		Object value = WfConfigurationUtil.getConfigCenterVal("bec.querytimerJobCount");
		return value == null ? 50 : Integer.parseInt(value.toString().trim());
	}
}
