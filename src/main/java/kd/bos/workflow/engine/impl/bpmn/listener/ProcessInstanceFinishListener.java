/*
 * Runs when the command context of a finished process instance closes. It drops the instance's
 * entry from the process definition cache. Then, in a requires-new command, it optionally runs the
 * registered cleaners and data compaction, and for a root instance it moves the finished jobs to
 * history. The other close callbacks do nothing.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.history.CompactFinishProcDatasCmd;
import kd.bos.workflow.engine.impl.cmd.history.MoveFinishedProcessJobsToHistoryCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 流程实例结束监听
 * 流程结束后删除缓存的流程定义，并清理、归档流程数据
 */
public class ProcessInstanceFinishListener implements CommandContextCloseListener {

	private Long procInstId;
	private ExecutionEntity processInstanceEntity;
	private List<String> entityNumbers;
	private List<String> businessKeys;
	private boolean useCleanFrame;

	/**
	 * This constructor leaves entityNumbers null, and that null is passed as is to
	 * MoveFinishedProcessJobsToHistoryCmd.
	 */
	public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity,
			List<String> businessKeys, boolean useCleanFrame) {
		procInstId = processInstanceEntity.getProcessInstanceId();
		this.processInstanceEntity = processInstanceEntity;
		this.businessKeys = businessKeys;
		this.useCleanFrame = useCleanFrame;
	}

	public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity,
			List<String> entityNumbers, List<String> businessKeys, boolean useCleanFrame) {
		procInstId = processInstanceEntity.getProcessInstanceId();
		this.processInstanceEntity = processInstanceEntity;
		this.entityNumbers = entityNumbers;
		this.businessKeys = businessKeys;
		this.useCleanFrame = useCleanFrame;
	}

	// 只用于流程结束后删除缓存中的流程模型
	public ProcessInstanceFinishListener(Long procInstId, String businessKey) {
		// With this constructor processInstanceEntity stays null and useCleanFrame stays false, so
		// closed removes the cache entry and the new command does no work.
		this.procInstId = procInstId;
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {

	}

	@Override
	public void closed(CommandContext commandContext) {
		// Without an instance id there is nothing to key the cache removal or the cleanup on.
		if (WfUtils.isEmpty(this.procInstId)) {
			return;
		}
		// 移除缓存中的流程定义
		commandContext.getDeploymentManager().getProcessDefinitionCache().remove(procInstId);

		CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
		// REQUIRES_NEW runs cleanup and archiving in a transaction of their own, separate from the
		// closing command's transaction.
		CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);

		List<Long> procInstIds = new ArrayList<>(1);
		procInstIds.add(procInstId);
		commandExecutor.execute(commandConfig, (ctx) -> {
			// Cleaners run in "immediate" mode on a one-element id list; compaction additionally
			// depends on the definition's zip setting.
			if (this.useCleanFrame) {
				// 执行注册的流程清理器
				CleanDataCalculator.create().executeProcessCleaners(ctx, "immediate",
						this.businessKeys, procInstIds);
				if (WfConfigurationUtil.enableZipProcessData(processInstanceEntity.getProcessDefinitionId())) {
					new CompactFinishProcDatasCmd(this.procInstId).execute(ctx);
				}
			}
			// Jobs are archived only when this instance is its own root. For example, id 100 with
			// root 100 is moved, while id 101 with root 100 is not.
			if (this.processInstanceEntity != null
					&& this.procInstId.equals(this.processInstanceEntity.getRootProcessInstanceId())) {
				new MoveFinishedProcessJobsToHistoryCmd(this.entityNumbers, this.businessKeys, this.procInstId)
						.execute(ctx);
			}
			return null;
		});
		
	}

	@Override
	public void closeFailure(CommandContext commandContext) {

	}

	@Override
	public void closing(CommandContext commandContext) {
	}

}
