package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.WithdrawListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Calls the plug-in listeners a process model names on its nodes.
 */
public class ListenerNotificationHelper {

	/**
	 * Asks each withdraw listener of the node (a class named in the model) whether the task may be
	 * withdrawn; the first that refuses decides. A node without listeners allows it.
	 */
	public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity task) {
		List<String> listeners = userTask.getWithdrawListeners();
		if (listeners != null) {
			for (String className : listeners) {
				WithdrawListener listener = (WithdrawListener) TypesContainer.getOrRegisterSingletonInstance(className);
				if (!listener.canWithdraw(task)) {
					return false;
				}
			}
		}
		return true;
	}
}
