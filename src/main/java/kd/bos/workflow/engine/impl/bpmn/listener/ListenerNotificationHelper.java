package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.WithdrawListener;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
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
				// One registered instance per class name serves every call, so a listener must
				// hold no per-task state; a class that does not implement WithdrawListener fails
				// the cast.
				WithdrawListener listener = (WithdrawListener) TypesContainer.getOrRegisterSingletonInstance(className);
				if (!listener.canWithdraw(task)) {
					return false;
				}
			}
		}
		return true;
	}

	// -- process runtime --
	/**
	 * Tells the process's execution listeners of the event (start, end, procInstWithdraw), then its
	 * plug-ins; the execution carries the event name meanwhile.
	 */
	public void executeExecutionListeners(Process process, ExecutionEntity execution, String eventName) {
		// Set before any listener runs so each can read it; the finally clears it even when a
		// listener or plug-in throws.
		execution.setEventName(eventName);
		try {
			for (ActivitiListener listener : process.getExecutionListeners()) {
				if (eventName.equals(listener.getEvent())) {
					((ExecutionListener) TypesContainer.getOrRegisterSingletonInstance(listener.getImplementation())).notify(execution);
				}
			}
			// Plug-ins run after the matching listeners and get every event, with no filtering by
			// event name.
			for (String plugin : process.getPlugins()) {
				ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PROCESSPLUGIN, plugin, execution);
			}
		} finally {
			execution.setEventName(null);
		}
	}

	/**
	 * Calls the task's listeners of the event (create, complete): one that runs after commit
	 * ("committed") is registered on the command context to run in a new transaction once this one
	 * has committed; the others run now, with the event name on the task.
	 */
	public void executeTaskListeners(UserTask userTask, TaskEntity task, String eventName) {
		for (ActivitiListener config : userTask.getTaskListeners()) {
			if (!eventName.equals(config.getEvent())) {
				continue;
			}
			TaskListener listener = (TaskListener) TypesContainer.getOrRegisterSingletonInstance(config.getImplementation());
			// Listeners never see null params; a config without params gives a fresh empty map.
			Map<String, Object> params = config.getParams() == null ? new HashMap<>() : config.getParams();
			// The listener, task and params are captured now and used when the close listener
			// runs.
			if ("committed".equals(config.getOnTransaction())) {
				Context.getCommandContext().addCloseListener(
						new ExecuteTaskListenerTransactionListener(config.getImplementation(), listener, task, eventName, params));
			} else {
				task.setEventName(eventName);
				listener.afterHandleTask(task, eventName, params);
				task.setEventName(null);
			}
		}
	}
}
