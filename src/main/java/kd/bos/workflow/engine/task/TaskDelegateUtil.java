package kd.bos.workflow.engine.task;

import kd.bos.dataentity.resource.ResManager;

/**
 * Names of delegated task handlers.
 */
public class TaskDelegateUtil {

	private TaskDelegateUtil() {
	}

	/** "replace": the delegate handles the task in the assignor's place; otherwise the delegate is named after the assignor. */
	public static String getDelegateAssigneeName(String assignorName, String userName, String mode) {
		// The argument order differs. In replace mode the user comes first and the assignor
		// second; otherwise the assignor comes first. Any other mode, null included, takes the
		// second form.
		if ("replace".equals(mode)) {
			return ResManager.loadKDString("%1$s（代%2$s）", "TaskDelegateUtil_1", "bos-wf-engine", userName, assignorName);
		}
		return ResManager.loadKDString("%1$s（委托给%2$s）", "TaskDelegateUtil_2", "bos-wf-engine", assignorName, userName);
	}
}
