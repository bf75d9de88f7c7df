/*
 * Withdraws a running execution on behalf of a user. initData resolves the execution's process
 * instance, switches storage by process type and loads the current user activities. Validation
 * checks the process's continue state and runs ExecutionWithdrawValidator, which is given this
 * command. withdraw reads the abandon flag and sub-process ids from the base class. Unless
 * abandoning, it first deletes the listed sub-processes. It then abandons the main process, saves
 * its submit node under strong control, or deletes it.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ExecutionWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * <pre>
 * 任务实例撤回，包括（删除未签确认、系统自动回退后撤回 ）
 * </pre>
 */
public class WfWithdrawExecutionCmd extends AbstractWithdrawCmd {

	/**
	 * 任务实例Id
	 */
	private Long executionId;
	/**
	 * 用户Id
	 */
	private Long userId;
	/**
	 * 流程实例
	 */
	private ExecutionEntity procInst;
	/**
	 * 用户活动实例参与列表
	 */
	private List<HiUserActInstEntity> userActInsts;

	public WfWithdrawExecutionCmd(Long executionId, Long userId) {
		this.executionId = executionId;
		this.userId = userId;
	}

	/**
	 * 执行数据初始化
	 */
	@Override
	public void initData(CommandContext commandContext) {
		// The base implementation is empty.
		super.initData(commandContext);
		// 设置撤回的场景
		withdrawContext.setScene("executionWithdraw");
		withdrawContext.setUserId(userId);
		// 查询正在执行的任务
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		Long procInstId = execution.getProcessInstanceId();
		// procInst is the process-level execution, found from the execution's process instance id.
		// The validators and withdraw work on this, not on the original execution.
		procInst = commandContext.getExecutionEntityManager().findById(procInstId);
		// Called before the user-activity query, so that query runs under the storage chosen for
		// this process type.
		SeparateStorageType.useUntilClosed(commandContext, procInst.getProcessType());
		// 查询当前的用户操作列表
		userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId);
		logger.info(String.format("初始化数据%s-%s-%s", executionId, procInstId, WfUtils.listToString(userActInsts, ",")));
	}

	/**
	 * 获取校验控制器
	 */
	@Override
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		// 初始化执行验证的控制器
		List<IWithdrawValidate> validates = new ArrayList<IWithdrawValidate>();
		validates.add(new ContinueStateWithdrawValidator(procInst));
		// The validator is given this command itself as well as the process and its user
		// activities.
		validates.add(new ExecutionWithdrawValidator(procInst, userActInsts, this));
		return validates;
	}

	/**
	 * 执行撤回
	 */
	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		// Neither value is set in this class. Both come from base-class state set through the
		// setters before withdraw runs.
		boolean isAbandon = isAbandonProc();
		// 如果有子流程、要清理子流程
		List<Long> subProcInstIds = getSubProcInstIds();
		if (!subProcInstIds.isEmpty()) {
			// 先执行子流程的删除
			List<ExecutionEntity> subProcInsts = commandContext.getExecutionEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("id", "in", subProcInstIds) });
			// 查询当前的用户操作列表，提高效率
			Map<Long, List<HiUserActInstEntity>> subProcHiUserActInsts = new HashMap<Long, List<HiUserActInstEntity>>(16);
			// A single query loads the user activities of every sub-process, and they are grouped
			// by process instance id. For example, rows for processes 5, 5 and 8 give {5: [two
			// rows], 8: [one row]}.
			List<HiUserActInstEntity> allSubHiUserActInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(
					new QFilter[] { new QFilter("proInstId", "in", subProcInstIds) });
			for (HiUserActInstEntity userActInst : allSubHiUserActInsts) {
				Long subProInstId = userActInst.getProinstId();
				List<HiUserActInstEntity> subUserActInsts = subProcHiUserActInsts.get(subProInstId);
				if (subUserActInsts == null) {
					subUserActInsts = new ArrayList<HiUserActInstEntity>(16);
					subProcHiUserActInsts.put(subProInstId, subUserActInsts);
				}
				subUserActInsts.add(userActInst);
			}
			// When abandoning, the sub-processes are not deleted here, and the loaded rows go
			// unused.
			if (!isAbandon) {
				// The scene is switched to "billUnsubmit" only while the sub-processes are
				// deleted. It is restored afterwards so the main process runs under
				// "executionWithdraw".
				withdrawContext.setScene("billUnsubmit");
				for (ExecutionEntity subProcInst : subProcInsts) {
					Long subProcInstId = subProcInst.getId();
					// A sub-process with no user activity rows gets null from the map.
					new DeleteProcessWithdrawOp(subProcInstId, subProcInst.getBusinessKey(), subProcHiUserActInsts.get(subProcInstId),
							withdrawContext).withdraw(commandContext);
				}
				withdrawContext.setScene("executionWithdraw");
			}
		}
		if (isAbandon) {
			new AbandonWithdrawOp(procInst, withdrawContext).withdraw(commandContext);
		} else {
			//开了强控的系统用户触发的撤回操作
			Long procInstId = procInst.getId();
			// With strong control on, the main process keeps its submit node instead of being
			// deleted.
			if (WfConfigurationUtil.isSupportStrongControl()) {
				new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
			} else {
				new DeleteProcessWithdrawOp(procInstId, procInst.getBusinessKey(), userActInsts, withdrawContext)
						.withdraw(commandContext);
			}
		}
		return null;
	}

}
