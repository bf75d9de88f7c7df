/*
 * Ends the work the re-submission reached before anything is restored, so the deletions made by
 * endCurrentWork cannot touch the submit task's rows once they come back. The three fields are set
 * once by the constructor and only read by withdraw.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Takes a re-submitted process back to its submit task: what the re-submission reached ends, the
 * submit task is open again (its runtime task and participants back from its history, which is no
 * longer ended) and the process instance waits at it.
 */
public class BackPreTaskWithdrawOp extends AbstractWithdrawOp {

	private Long procInstId;
	private HistoricTaskInstanceEntity hiTask;
	private List<HiUserActInstEntity> userActInsts;

	public BackPreTaskWithdrawOp(Long procInstId, HistoricTaskInstanceEntity hiTask, List<HiUserActInstEntity> userActInsts,
			WithdrawContext withdrawContext) {
		super(withdrawContext);
		this.procInstId = procInstId;
		this.hiTask = hiTask;
		this.userActInsts = userActInsts;
	}

	@Override
	public void withdraw(CommandContext commandContext) {
		endCurrentWork(commandContext, userActInsts);
		// The runtime task is rebuilt from the history row by HistoryManager.copy, which takes
		// every property both rows share; createDate is then reset to now, so the reopened task
		// counts as newly created.
		TaskEntity task = commandContext.getTaskEntityManager().create();
		HistoryManager.copy(hiTask.getDynamicObject(), task.getDynamicObject());
		task.getDynamicObject().set("createDate", new Date());
		commandContext.getTaskEntityManager().insert(task);
		// One runtime participant is inserted for each historic identity link of the task's id;
		// when none is found, the reopened task has no participants.
		for (HistoricIdentityLinkEntity hiLink : commandContext.getHistoricIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", hiTask.getId()) })) {
			IdentityLinkEntity link = commandContext.getIdentityLinkEntityManager().create();
			HistoryManager.copy(hiLink.getDynamicObject(), link.getDynamicObject());
			commandContext.getIdentityLinkEntityManager().insert(link);
		}
		// With endTime cleared, the history row matches "endTime is null" filters again, such as
		// the one endOpen adds.
		hiTask.getDynamicObject().set("endTime", null);
		commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
		// The process instance execution is expected to exist here. Its activityId, activityName
		// and currentTaskId come from the history row, so the instance points at the submit task's
		// node again.
		ExecutionEntity procInst = commandContext.getExecutionEntityManager().findById(procInstId);
		procInst.getDynamicObject().set("activityId", hiTask.getTaskDefinitionKey());
		procInst.getDynamicObject().set("activityName", hiTask.getName());
		procInst.getDynamicObject().set("currentTaskId", hiTask.getId());
		commandContext.getExecutionEntityManager().update(procInst);
	}
}
