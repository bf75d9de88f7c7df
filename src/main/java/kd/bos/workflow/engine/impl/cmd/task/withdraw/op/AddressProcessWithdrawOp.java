package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Withdraws a bill whose process is still being addressed (no audit flow runs for it yet): the
 * bill's waiting address-process jobs are dropped, so no process starts from the submission.
 */
public class AddressProcessWithdrawOp {

	private String businessKey;

	public AddressProcessWithdrawOp(String businessKey) {
		this.businessKey = businessKey;
	}

	public void withdraw(CommandContext commandContext) {
		Object[] params = { businessKey, "address-process-event" };
		// Both tables are cleared, the waiting jobs and the dead-letter jobs. Only this bill's
		// address-process-event jobs go; its other jobs stay.
		DB.update(DBRoute.workflow, "DELETE FROM t_wf_timerjob WHERE FBUSINESSKEY = ? AND FHANDLERTYPE = ?", params);
		DB.update(DBRoute.workflow, "DELETE FROM t_wf_deadletterjob WHERE FBUSINESSKEY = ? AND FHANDLERTYPE = ?", params);
	}
}
