package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;

/**
 * A plug-in class a process model names: a process's plug-in is told of its events (start, end,
 * procInstWithdraw), an automatic task's external interface runs when the task is reached, and a
 * participant parser gives the users of an extended participant model of a user task. A plug-in
 * overrides the calls it answers.
 */
public interface IWorkflowPlugin {

	/** Told of the execution's event (getEventName). */
	default void notify(AgentExecution execution) {
	}

	/** The users the participant model gives for the bill; none by default. */
	default List<Long> calcUserIds(AgentExecution execution, DynamicObject participantModel, DynamicObject businessModel) {
		// A new mutable list each call, so a caller may add to it; empty means the model gives no
		// users.
		return new ArrayList<>();
	}
}
