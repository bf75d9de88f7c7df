package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * Under strong control a withdrawn process is kept at its submit node: what the submission
 * reached ends, the other executions go, and the process instance waits at the node the user
 * activity records started from.
 */
public class SaveSubmitNodeWithdrawOp extends AbstractWithdrawOp {

	private Long procInstId;
	private List<HiUserActInstEntity> userActInsts;

	public SaveSubmitNodeWithdrawOp(Long procInstId, List<HiUserActInstEntity> userActInsts, WithdrawContext withdrawContext) {
		super(withdrawContext);
		this.procInstId = procInstId;
		this.userActInsts = userActInsts;
	}

	@Override
	public void withdraw(CommandContext commandContext) {
		endCurrentWork(commandContext, userActInsts);
		// Every execution of the process except the instance row itself goes. The instance row
		// keeps the process alive at the submit node.
		commandContext.getExecutionEntityManager().deleteByFilters(
				new QFilter[] { new QFilter("processInstanceId", "=", procInstId), new QFilter("id", "<>", procInstId) });
		ExecutionEntity procInst = commandContext.getExecutionEntityManager().findById(procInstId);
		// With no records, the instance keeps its current node. Only the first record names the
		// node; the rest are not read.
		if (!userActInsts.isEmpty()) {
			procInst.getDynamicObject().set("activityId", userActInsts.get(0).getLastUserNodeActId());
			procInst.getDynamicObject().set("activityName", userActInsts.get(0).getLastNodeName());
		}
		// 0 means no current task: the process waits at the node without one.
		procInst.getDynamicObject().set("currentTaskId", 0L);
		commandContext.getExecutionEntityManager().update(procInst);
	}
}
