/*
 * Walks the process tree depth first from the top instance, so each running sub-process is ended
 * before its parent and the parents end last. Only the top instance gets ENDTYPE_ABANDON, and each
 * descendant gets ENDTYPE_PARENT_ABANDON.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Ends the process as abandoned by a withdraw (整单撤回终止), and its running sub-processes with it
 * (父流程整单撤回结束).
 */
public class AbandonWithdrawOp extends AbstractWithdrawOp {

	private ExecutionEntity procInst;

	public AbandonWithdrawOp(ExecutionEntity procInst, WithdrawContext withdrawContext) {
		super(withdrawContext);
		this.procInst = procInst;
	}

	@Override
	public void withdraw(CommandContext commandContext) {
		abandon(commandContext, procInst.getProcessInstanceId(), ENDTYPE_ABANDON);
	}

	private void abandon(CommandContext commandContext, Long procInstId, String endType) {
		for (HistoricProcessInstanceEntity sub : commandContext.getHistoricProcessInstanceEntityManager().findChildExecutionsByProcessInstanceId(procInstId)) {
			// Sub-processes that already have an end time are skipped, so finished branches keep
			// their own end type.
			if (sub.getEndTime() == null) {
				abandon(commandContext, sub.getId(), ENDTYPE_PARENT_ABANDON);
			}
		}
		logger.info(String.format("终止流程%s，结束类型%s", procInstId, endType));
		endProcess(commandContext, procInstId, endType);
	}
}
