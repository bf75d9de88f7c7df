package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.List;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * Withdraws a process no one has handled since its submission: its runtime rows go and its
 * history ends as withdrawn at submission (提交撤回结束). The user activity records end with the
 * rest of the process.
 */
public class DeleteProcessWithdrawOp extends AbstractWithdrawOp {

	private Long procInstId;
	private String businessKey;

	public DeleteProcessWithdrawOp(Long procInstId, String businessKey, List<HiUserActInstEntity> userActInsts, WithdrawContext withdrawContext) {
		super(withdrawContext);
		this.procInstId = procInstId;
		this.businessKey = businessKey;
	}

	@Override
	public void withdraw(CommandContext commandContext) {
		logger.info(String.format("删除单据%s的流程%s", businessKey, procInstId));
		// End type 20 (提交撤回结束), not 60. Nothing was handled since the submission, so the history
		// records a withdrawn submission rather than an abandoned bill.
		endProcess(commandContext, procInstId, ENDTYPE_WITHDRAW);
	}
}
