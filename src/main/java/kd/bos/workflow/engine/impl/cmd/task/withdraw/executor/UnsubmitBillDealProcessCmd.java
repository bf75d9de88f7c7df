/*
 * Withdraws a bill's submission by business key. initData picks the first unfinished audit-flow
 * historic process for the key and records the withdrawType parameter. getValidate builds
 * continue-state validators for that process and for its audit-flow parent, if any. withdraw hands
 * off to AddressProcessWithdrawOp when no such process exists. Otherwise it runs doWithdraw on the
 * process and then on its audit-flow parent. doWithdraw chooses between the abandon,
 * back-to-previous-task, save-submit-node and delete-process operations, based on withdrawType,
 * the current user activities and two configuration switches.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AddressProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.BackPreTaskWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * <pre>
 *    撤回单据提交，包括（驳回至提交节点后的再次提交）
 * </pre>
 */
public class UnsubmitBillDealProcessCmd extends AbstractWithdrawCmd{
	
	protected static Log logger = LogFactory.getLog(UnsubmitBillDealProcessCmd.class);
	
	/**
	 * 撤回类型参数 abandon— 终止流程
	 */
	public static final String PARAM_WITHDRAWTYPE = "withdrawType";
	/**配置：终止*/
	public static final String WITHDRAWTYPE_ABANDON = "abandon";
	
	
	/** 业务主键*/
	private String businesskey;
	/**操作类型*/
	private String operationName = "unsubmit";
	/**参数*/
	private Map<String, Object> param;
	/**流程实例*/
	private HistoricProcessInstanceEntity historyProcInstance;
	
	/**
	 * param must not be null, because initData and doWithdraw both call param.get on it.
	 */
	public UnsubmitBillDealProcessCmd(String businesskey, Map<String, Object> param){
		this.businesskey = businesskey;
		this.param = param;
	}

	@Override
	public void initData(CommandContext commandContext) {
		// 设置撤回的场景
		withdrawContext.setScene("billUnsubmit");
		List<HistoricProcessInstanceEntity> hiProcInsts = commandContext.getHistoricProcessInstanceEntityManager().findNotEndProcessesByBusinesskey(businesskey);
		// Only the first instance whose type is AuditFlow is kept. If there is none,
		// historyProcInstance stays null, getValidate returns an empty list and withdraw takes the
		// AddressProcessWithdrawOp path.
		for(HistoricProcessInstanceEntity hiProcInst:hiProcInsts){
			if(ProcessType.AuditFlow.name().equals(hiProcInst.getProcessType())){
				historyProcInstance = hiProcInst;
				break;
			}
		}
		// The value may be absent. Only "abandon" changes what doWithdraw does.
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE);
		withdrawContext.setWithdrawType(withdrawType);
	}
	
	/**
	 * 校验自己流程的校验，如果有子流程的需要校验子流程
	 */
	@Override
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		List<IWithdrawValidate> validates = new ArrayList<IWithdrawValidate>();
		if(historyProcInstance != null){
			// The runtime execution is looked up with the same id as the historic instance.
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(historyProcInstance.getId());
			// Counts as a sub-process only when a parent execution exists and that parent is
			// itself an audit flow. In that case the parent's state is validated as well.
			boolean isSub = execution.getSuperExecution() != null && ProcessType.AuditFlow.name().equals(execution.getSuperExecution().getProcessType());
			if(isSub){
				validates.add(new ContinueStateWithdrawValidator(execution.getSuperExecution()));
			}
			//提交前验证规则是否允许撤回
			FlowElement ele = execution.getCurrentFlowElement();
			// When the current element is a CallActivity, the validator is also given the business
			// key.
			if(ele != null && "CallActivity".equals(ele.getType())){
				//撤回规则应该由子流程的节点决定
				validates.add(new ContinueStateWithdrawValidator(execution, businesskey));
			}else{
				validates.add(new ContinueStateWithdrawValidator(execution));
			}
		}
		return validates;
	}
	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		if(historyProcInstance == null){
			new AddressProcessWithdrawOp(businesskey).withdraw(commandContext);
			return null;
		}
		//是否有父流程
		Long superProcInstId = historyProcInstance.getSuperProcessInstanceId();
		// Stays true only when a parent id is present and the parent execution is an audit flow. A
		// parent of any other type makes this run as a top-level process.
		boolean isSubProc = WfUtils.isNotEmpty(superProcInstId);
		if(isSubProc){
			ExecutionEntity supExe = commandContext.getExecutionEntityManager().findById(superProcInstId);
			isSubProc = ProcessType.AuditFlow.name().equals(supExe.getProcessType());
		}
		Long procInstId = historyProcInstance.getProcessInstanceId();
		logger.info(String.format("执行%s的撤回，当前流程实例Id%s-父流程实例Id%s", businesskey, procInstId, superProcInstId));
		// The child is handled first and the parent second. With withdrawType "abandon", the child
		// call returns early because isSubProc is true, and the parent call (isSubProc false) is
		// the one that runs AbandonWithdrawOp.
		this.doWithdraw(commandContext, procInstId, isSubProc, superProcInstId);
		if(isSubProc){
			// The parent is fetched again after the child's withdraw, and its type is checked
			// again before it is withdrawn.
			ExecutionEntity supExe = commandContext.getExecutionEntityManager().findById(superProcInstId);
			if(ProcessType.AuditFlow.name().equals(supExe.getProcessType())){
				logger.info("执行父流程撤回。");
				this.doWithdraw(commandContext, superProcInstId, false, null);
			}
		}
		return null;
	}
	
	private void doWithdraw(CommandContext commandContext, Long procInstId, boolean isSubProc, Long supProcId){
		ExecutionEntity procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		withdrawContext.setProcInst(procInstance);
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE);
		if(WITHDRAWTYPE_ABANDON.equals(withdrawType)){
			//是子流程
			if(isSubProc){
				logger.info("子流程终止有父流程触发。");
				return;
			}else{
				logger.info("流程已审批、执行终止流程。");
				new AbandonWithdrawOp(procInstance, withdrawContext).withdraw(commandContext);
				return;
			}
		}
		List<HiUserActInstEntity> userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId);
		logger.info("关键信息："+WfUtils.listToString(userActInsts, ","));
		boolean isApproved = false;
		// Any current user activity whose last user node id does not contain "StartSignal" marks
		// the process as approved. For example, with entries [StartSignal…, UserTask…], the second
		// one sets isApproved.
		for(HiUserActInstEntity userActInst: userActInsts){
			//非提交事件，代表该用户已审批
			if(!userActInst.getLastUserNodeActId().contains("StartSignal")){
				isApproved = true;
				break;
			}
		}
		if(isApproved){
			//子流程驳回到开始节点、撤回底层流程不做操作
			if(!isSubProc){
				//单据提交后驳回至开始节点，开始节点自动提交此时不允许在提交后撤回单据
				if(!WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()){
					throw new KDException(WFErrorCode.withdrawErrorWithMessage(), ResManager.loadKDString("流程已经审批，不能撤回。", "UnsubmitBillDealProcess_1", "bos-wf-engine", new Object[0]));
				}
				List<Long> hiTaskActInstIds = new ArrayList<>();
				// getHistoricTask also fills hiTaskActInstIds with the activity instance ids that
				// belong to the chosen task.
				HistoricTaskInstanceEntity hiTask = getHistoricTask(commandContext, userActInsts, hiTaskActInstIds);
				logger.info("执行驳回到提交节点后再次提交后撤回。找打历史任务:"+hiTask.getId());
				List<HiUserActInstEntity> hiTaskUserActInsts = new ArrayList<>();
				// Only user activities whose last node activity instance is in that task's set are
				// passed to BackPreTaskWithdrawOp.
				for(HiUserActInstEntity userInst: userActInsts){
					Long lastedNodeActInstId = userInst.getLastNodeActinstId();
					if(hiTaskActInstIds.contains(lastedNodeActInstId)){
						hiTaskUserActInsts.add(userInst);
					}
				}
				logger.info("关键信息："+WfUtils.listToString(hiTaskUserActInsts, ","));
				new BackPreTaskWithdrawOp(procInstId, hiTask, hiTaskUserActInsts, withdrawContext).withdraw(commandContext);
			}
		}else{
			//如果开启了强控模式，子流程不需要保存流程提交节点
			if(WfConfigurationUtil.isSupportStrongControl() && !isSubProc){
				new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
			}else{
				new DeleteProcessWithdrawOp(procInstId, businesskey, userActInsts, withdrawContext).withdraw(commandContext);
			}
		}	
	}
	
	/**
	 * <pre>
	 *  根据用户活动查询用户任务历史任务节点实例
	 *  查询的是同一个任务实例的任务
	 *  比如a，b任务审批到AA任务
	 *  a驳回到BB,b驳回到CC
	 *  如果BB的任务进行撤回只有A可以撤回回来
	 * </pre>
	 * @param commandContext
	 * @param userActInsts
	 * @return
	 */
	private HistoricTaskInstanceEntity getHistoricTask(CommandContext commandContext, List<HiUserActInstEntity> userActInsts, List<Long> hiTaskActInstIds){
		// Collects the distinct last-node activity instance ids, so the query has no duplicates in
		// its "in" list.
		List<Long> lastedNodeActInstIds = new ArrayList<>();
		for(HiUserActInstEntity userInst: userActInsts){
			Long lastedNodeActInstId = userInst.getLastNodeActinstId();
			if(!lastedNodeActInstIds.contains(lastedNodeActInstId)){
				lastedNodeActInstIds.add(lastedNodeActInstId);
			}
		}
		QFilter idsFilter = new QFilter("id", "in", lastedNodeActInstIds);
		List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{idsFilter});
		// 查询提交节点（用户任务）开始的所有节点实例
		Long hiTaskId = null;
		// Rows without a task id are skipped. hiTaskId becomes the task of the most recent
		// UserTask row, and each row whose task id matches the current hiTaskId is collected. For
		// example, rows [UserTask t7, other t7, UserTask t9] collect all three ids and end with
		// hiTaskId = 9.
		for(HistoricActivityInstanceEntity actInst: actInsts){
			String activityType = actInst.getActivityType();
			Long itemHiTaskId = actInst.getTaskId();
			if(WfUtils.isEmpty(itemHiTaskId)){
				continue;
			}
			if("UserTask".equals(activityType)){
				hiTaskId = itemHiTaskId;
			}
			if(itemHiTaskId.equals(hiTaskId)){
				hiTaskActInstIds.add(actInst.getId());
			}
		}
		// Fails when no UserTask row with a task id was found.
		if(WfUtils.isEmpty(hiTaskId)){
			throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("找不到提交节点任务", "UnsubmitBillDealProcess_2", "bos-wf-engine", new Object[0]));
		}
		return commandContext.getHistoricTaskInstanceEntityManager().findById(hiTaskId);
	}
	
}
