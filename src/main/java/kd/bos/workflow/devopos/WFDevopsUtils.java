package kd.bos.workflow.devopos;

import java.lang.management.ManagementFactory;
import java.util.Date;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Devops settings.
 */
public class WFDevopsUtils {
	private WFDevopsUtils() {
	}

	/**
	 * Since when async messages are counted: wf.devops.asyncMessageStartTime (milliseconds), by
	 * default the time this node (its JVM) began.
	 */
	public static Date getAsyncMessageStartTime() {
		Object value = WfConfigurationUtil.getConfigCenterVal("wf.devops.asyncMessageStartTime");
		// The setting must be epoch milliseconds. It is trimmed, and non-numeric text throws
		// NumberFormatException.
		return new Date(value == null ? ManagementFactory.getRuntimeMXBean().getStartTime() : Long.parseLong(value.toString().trim()));
	}
}
