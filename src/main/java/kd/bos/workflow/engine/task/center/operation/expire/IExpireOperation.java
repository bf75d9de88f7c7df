package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * An operation a time control of a user task runs on the task when its expiry timer falls due.
 */
public interface IExpireOperation {

	/** Runs on the overdue task with the settings (the operation's config) of the time control. */
	void execute(OperationContext context, Map<String, Object> params);

	/** value (the operation number time controls name), name, and formId (the form of its settings). */
	Map<String, Object> getOperationMeta();
}
