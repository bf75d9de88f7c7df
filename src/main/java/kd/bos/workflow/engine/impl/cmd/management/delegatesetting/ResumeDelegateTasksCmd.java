package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * Gives a task back from the users it was delegated to: for each delegation of the task (a handle
 * log of type "delegate", from its owner to its assignee), the assignee's participation becomes
 * the owner's again and the delegation's log goes.
 */
public class ResumeDelegateTasksCmd implements Command<Void> {
	private static final Log log = LogFactory.getLog(ResumeDelegateTasksCmd.class);

	protected final Long taskId;
	protected final String reason;

	public ResumeDelegateTasksCmd(Long taskId, String reason) {
		this.taskId = taskId;
		this.reason = reason;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Every delegate log of the task is handled, so a task delegated several times is given
		// back once for each. With no log, nothing changes.
		for (TaskHandleLogEntity delegation : commandContext.getProcessEngineConfiguration().getTaskHandleLogEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("type", "=", "delegate") })) {
			// Every participation the assignee has on this task goes back to the owner, not just
			// the first.
			for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager().findByQueryFilters(
					new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("userId", "=", delegation.getAssigneeId()) })) {
				link.setUserId(delegation.getOwnerId());
				commandContext.getIdentityLinkEntityManager().update(link);
			}
			// The log is removed only after its links have moved. A second run therefore finds no
			// delegation and does nothing.
			commandContext.getProcessEngineConfiguration().getTaskHandleLogEntityManager().delete(delegation);
			// reason is only logged; nothing here stores it.
			log.info(String.format("task[%s] resumed from user[%s] to user[%s] (%s)", taskId, delegation.getAssigneeId(), delegation.getOwnerId(), reason));
		}
		return null;
	}
}
