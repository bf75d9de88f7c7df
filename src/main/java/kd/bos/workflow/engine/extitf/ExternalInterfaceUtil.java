package kd.bos.workflow.engine.extitf;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs external interfaces: plug-in classes (IWorkflowPlugin) that a process model names.
 */
public class ExternalInterfaceUtil {

	private static final Log log = LogFactory.getLog(ExternalInterfaceUtil.class);

	private ExternalInterfaceUtil() {
	}

	/** Tells the plug-in of the execution's event; a failure of the plug-in is thrown on. */
	public static void executeExtItf(ExtItfCallerType callerType, String implementation, AgentExecution execution) {
		// Logged before the plug-in runs, so a call that throws is still in the log. A class name
		// that does not give an IWorkflowPlugin fails the cast with ClassCastException.
		log.info(String.format("%s executes external interface [%s] on event [%s] of process instance [%s]", callerType, implementation,
				execution.getEventName(), execution.getProcessInstanceId()));
		((IWorkflowPlugin) TypesContainer.getOrRegisterSingletonInstance(implementation)).notify(execution);
	}

	/**
	 * Tells the plug-in that the task is overdue: it is notified of the event "expire" on the task's
	 * execution, which carries the event name meanwhile; a failure of the plug-in is thrown on.
	 */
	public static void executeExtItf(ExtItfCallerType callerType, String implementation, TaskEntity task) {
		ExecutionEntity execution = task.getExecution();
		// "expire" is set only for this call. Finally resets it to null, not to any earlier name,
		// even when the plug-in throws.
		execution.setEventName("expire");
		try {
			executeExtItf(callerType, implementation, (AgentExecution) execution);
		} finally {
			execution.setEventName(null);
		}
	}
}
