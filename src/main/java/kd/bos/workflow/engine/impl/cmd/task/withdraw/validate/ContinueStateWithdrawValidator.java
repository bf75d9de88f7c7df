package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Checks that the process may be withdrawn from where it stands: it is not suspended, and the
 * withdraw listeners of the nodes of its open tasks allow it. Given a business key (the process
 * waits at a call activity), the bill's tasks are asked instead, so the called sub-process's nodes
 * decide.
 */
public class ContinueStateWithdrawValidator implements IWithdrawValidate {

	private ExecutionEntity procInst;
	private String businessKey;

	public ContinueStateWithdrawValidator(ExecutionEntity procInst) {
		this(procInst, null);
	}

	public ContinueStateWithdrawValidator(ExecutionEntity procInst, String businessKey) {
		this.procInst = procInst;
		this.businessKey = businessKey;
	}

	@Override
	public WithdrawValidateRet validate(CommandContext commandContext) {
		// A suspended process is refused before any task is looked at.
		if (SuspensionState.SUSPENDED.equals(procInst.getSuspensionState())) {
			return new WithdrawValidateRet(false, ResManager.loadKDString("当前流程已挂起，不能撤回。", "ContinueStateWithdrawValidator_1", "bos-wf-engine"));
		}
		// Without a business key, only the process's own tasks are asked. With one, every task of
		// the bill is asked, including those of the called sub-process.
		List<TaskEntity> tasks = businessKey == null
				? commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInst.getProcessInstanceId()) })
				: commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey);
		for (TaskEntity task : tasks) {
			FlowElement node = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(task.getTaskDefinitionKey());
			// Only user task nodes run withdraw listeners; other nodes never refuse. The first
			// refusing task decides, and the message names its node key. No tasks means success.
			if (node instanceof UserTask
					&& !commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners((UserTask) node, task)) {
				return new WithdrawValidateRet(false, String.format(ResManager.loadKDString("%s节点不允许撤回。", "ContinueStateWithdrawValidator_2", "bos-wf-engine"),
						task.getTaskDefinitionKey()));
			}
		}
		return new WithdrawValidateRet(true, "");
	}
}
