package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Decides whether a running process can be withdrawn, and how, and tells the command: a process
 * handled since its submission (a current record whose last user node is not the start) is
 * approved and can only be abandoned, when its model allows withdrawing while auditing; its
 * running sub-processes are handed to the command, and none of them may have been handled unless
 * the whole process is abandoned.
 */
public class ExecutionWithdrawValidator implements IWithdrawValidate {

	private ExecutionEntity procInst;
	private List<HiUserActInstEntity> userActInsts;
	private AbstractWithdrawCmd withdrawCmd;

	public ExecutionWithdrawValidator(ExecutionEntity procInst, List<HiUserActInstEntity> userActInsts, AbstractWithdrawCmd withdrawCmd) {
		this.procInst = procInst;
		this.userActInsts = userActInsts;
		this.withdrawCmd = withdrawCmd;
	}

	@Override
	public WithdrawValidateRet validate(CommandContext commandContext) {
		boolean approved = false;
		for (HiUserActInstEntity userActInst : userActInsts) {
			// A last user node id containing "StartSignal" is the start; any other id means
			// someone handled the process. No records means not approved.
			if (!userActInst.getLastUserNodeActId().contains("StartSignal")) {
				approved = true;
			}
		}
		// Set before any refusal, so the command holds the approved state even when this returns
		// false.
		withdrawCmd.setApproved(approved);
		if (approved) {
			Process process = ProcessDefinitionUtil.getProcess(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
			// A null setting counts as not allowed.
			if (!Boolean.TRUE.equals(process.getWithdrawProcInAuditing())) {
				return new WithdrawValidateRet(false, ResManager.loadKDString("流程已经审批，不能撤回。", "ExecutionWithdrawValidator_1", "bos-wf-engine"));
			}
			withdrawCmd.setAbandonProc(true);
		}
		List<Long> subProcInstIds = new ArrayList<>();
		// Only sub-processes whose history has not ended count as running.
		for (HistoricProcessInstanceEntity sub : commandContext.getHistoricProcessInstanceEntityManager().findChildExecutionsByProcessInstanceId(procInst.getId())) {
			if (sub.getEndTime() == null) {
				subProcInstIds.add(sub.getId());
			}
		}
		withdrawCmd.setSubProcInstIds(subProcInstIds);
		// A sub-process user activity record with an end time means a task there was completed.
		// This check is skipped when approved, because the whole process is then abandoned.
		if (!approved && !subProcInstIds.isEmpty() && commandContext.getHiUserActInstEntityManager()
				.exist(new QFilter[] { new QFilter("proInstId", "in", subProcInstIds), new QFilter("endTime", "is not null", null) })) {
			return new WithdrawValidateRet(false, ResManager.loadKDString("存在子流程且子流程已经审批。", "ExecutionWithdrawValidator_2", "bos-wf-engine"));
		}
		return new WithdrawValidateRet(true, "");
	}
}
