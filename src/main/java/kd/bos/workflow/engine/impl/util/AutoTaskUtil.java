package kd.bos.workflow.engine.impl.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * Runs what automatic tasks do.
 */
public class AutoTaskUtil {

	private static final Log log = LogFactory.getLog(AutoTaskUtil.class);

	private AutoTaskUtil() {
	}

	/**
	 * Runs the task's external interface (the plug-in its model names, if any) with the execution;
	 * with ignoreException its failure is logged instead of thrown.
	 */
	public static void executeExternalInterface(AutoTask autoTask, DelegateExecution execution, boolean ignoreException) {
		// A task without an external interface does nothing, even with ignoreException false.
		if (WfUtils.isEmpty(autoTask.getExternalInterface())) {
			return;
		}
		try {
			ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.AUTOTASK, autoTask.getExternalInterface(), execution);
		} catch (RuntimeException e) {
			if (!ignoreException) {
				throw e;
			}
			log.error(String.format("external interface of [%s] failed: %s", autoTask.getId(), WfUtils.getExceptionStacktrace(e)));
		}
	}
}
