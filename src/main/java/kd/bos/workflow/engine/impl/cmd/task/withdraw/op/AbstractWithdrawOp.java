package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * A way of withdrawing a process. Withdrawing deletes runtime rows (executions, tasks,
 * participants, variables) and ends history rows (their end time set, the rows kept).
 */
public abstract class AbstractWithdrawOp {

	protected static Log logger = LogFactory.getLog(AbstractWithdrawOp.class);
	/** 流程结束类型：提交撤回结束 */
	protected static final String ENDTYPE_WITHDRAW = "20";
	/** 流程结束类型：整单撤回终止 */
	protected static final String ENDTYPE_ABANDON = "60";
	/** 流程结束类型：父流程整单撤回结束 */
	protected static final String ENDTYPE_PARENT_ABANDON = "90";

	protected WithdrawContext withdrawContext;

	protected AbstractWithdrawOp(WithdrawContext withdrawContext) {
		this.withdrawContext = withdrawContext;
	}

	public abstract void withdraw(CommandContext commandContext);

	/**
	 * Ends the process: its history ends with the end type and the withdraw's scene as the reason,
	 * the engine's end-of-process step follows (event procInstWithdraw, told while the process's
	 * rows are still there), then its runtime rows go.
	 */
	protected void endProcess(CommandContext commandContext, Long procInstId, String endType) {
		// Looked up before any row goes. If no execution row has this id, history is still ended
		// and the end step is skipped.
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		QFilter[] ofProcess = { new QFilter("processInstanceId", "=", procInstId) };
		Date now = new Date();
		// History is ended before the end step below. HistoryManager.recordProcessInstanceEnd
		// leaves an already ended history alone, so if that step records the end there, this end
		// type and reason are not replaced by the normal end type.
		HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
		if (hiProcInst != null) {
			hiProcInst.getDynamicObject().set("endTime", now);
			hiProcInst.getDynamicObject().set("endType", endType);
			hiProcInst.getDynamicObject().set("deleteReason", withdrawContext.getScene());
			commandContext.getHistoricProcessInstanceEntityManager().update(hiProcInst);
		}
		endOpen(commandContext.getHistoricTaskInstanceEntityManager(), ofProcess, now);
		endOpen(commandContext.getHistoricActivityInstanceEntityManager(), ofProcess, now);
		// User activity records key the process by proInstId, not processInstanceId.
		endOpen(commandContext.getHiUserActInstEntityManager(), new QFilter[] { new QFilter("proInstId", "=", procInstId) }, now);
		if (processInstance != null) {
			// Runs before the deletes, so listeners of procInstWithdraw still find the process's
			// runtime rows.
			commandContext.getExecutionEntityManager().processInstanceEnded(processInstance, "procInstWithdraw");
		}
		commandContext.getIdentityLinkEntityManager().deleteByFilters(ofProcess);
		commandContext.getVariableInstanceEntityManager().deleteByFilters(ofProcess);
		commandContext.getTaskEntityManager().deleteByFilters(ofProcess);
		// Executions go last, after the rows that refer to the process.
		commandContext.getExecutionEntityManager().deleteByFilters(ofProcess);
	}

	/**
	 * Ends what each user activity record reached (the task there is deleted with its
	 * participants, its history and the activity ended) and the record itself.
	 */
	protected void endCurrentWork(CommandContext commandContext, List<HiUserActInstEntity> userActInsts) {
		Date now = new Date();
		for (HiUserActInstEntity userActInst : userActInsts) {
			QFilter[] ofActInst = { new QFilter("id", "=", userActInst.getCurrentActinstId()) };
			HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(userActInst.getCurrentActinstId());
			// A task is deleted only when the activity recorded one. The activity and the record
			// end either way. When no activity row is found, only the record ends.
			if (actInst != null && WfUtils.isNotEmpty(actInst.getTaskId())) {
				QFilter[] ofTask = { new QFilter("id", "=", actInst.getTaskId()) };
				commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[] { new QFilter("taskId", "=", actInst.getTaskId()) });
				commandContext.getTaskEntityManager().deleteByFilters(ofTask);
				endOpen(commandContext.getHistoricTaskInstanceEntityManager(), ofTask, now);
			}
			endOpen(commandContext.getHistoricActivityInstanceEntityManager(), ofActInst, now);
			userActInst.getDynamicObject().set("endTime", now);
			// End type "withdraw" marks records ended by a withdraw. Records ended by
			// recordTaskCompleted get only an end time.
			userActInst.getDynamicObject().set("endType", "withdraw");
			commandContext.getHiUserActInstEntityManager().update(userActInst);
		}
	}

	/** Ends the rows the filters find that have not ended. */
	protected static <T extends Entity> void endOpen(EntityManager<T> manager, QFilter[] filters, Date now) {
		// The filters are copied, so the caller's array is left as it was. Rows already ended keep
		// their end time, so a second call on the same rows changes nothing.
		List<QFilter> open = new ArrayList<>(Arrays.asList(filters));
		open.add(new QFilter("endTime", "is null", null));
		for (T entity : manager.findByQueryFilters(open.toArray(new QFilter[0]))) {
			entity.getDynamicObject().set("endTime", now);
			manager.update(entity);
		}
	}
}
