/*
 * Decides whether a completed task may be withdrawn from its process instance, reporting refusals
 * either as a returned localized message or as a thrown KDException. validate runs the
 * process-level checks first and runs the task-level checks only when those returned an empty
 * string. validateTask hands each following handling record to collectDataAndValidateExecuteType,
 * which fills a list of current activity-instance ids and a set of activity ids. validateTask then
 * uses that list to find the follow-up tasks and that set for the cross-boundary check. Along the
 * way the record list may be filled in, and withdrawCmd receives the approved flag and the ids of
 * unfinished sub-processes.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class TaskWithdrawValidator implements IWithdrawValidate {

    protected static Log logger = LogFactory.getLog(TaskWithdrawValidator.class);
    private static final String UPGRADEWITHDRAWTASKCMD_7 = "UpgradeWithdrawTaskCmd_7";
    /**
     * The task being withdrawn; its id, category and definition key drive the process-level
     * checks.
     */
    private HistoricTaskInstanceEntity hiTask;
    private ExecutionEntity procInst;
    /**
     * Handling records that follow the task. When empty, validateTask may fill this same list in
     * place, so later steps see the added records.
     */
    private List<HiUserActInstEntity> hiUserActInsts;
    /**
     * Receives side results (approved flag, sub-process ids) while validation runs; it is not
     * asked for any decision.
     */
    private AbstractWithdrawCmd withdrawCmd;

    public TaskWithdrawValidator(HistoricTaskInstanceEntity hiTask, ExecutionEntity procInst,
                                 List<HiUserActInstEntity> hiUserActInsts, AbstractWithdrawCmd withdrawCmd) {
        this.hiTask = hiTask;
        this.procInst = procInst;
        this.hiUserActInsts = hiUserActInsts;
        this.withdrawCmd = withdrawCmd;
    }

    /**
     * Starts as success with an empty message and flips only when a check returns text. Exceptions
     * thrown by the task checks are not caught here and reach the caller instead of being put into
     * the result.
     */
    @Override
    public WithdrawValidateRet validate(CommandContext commandContext) {

        WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
        String errorInfo = validateProcessState(commandContext);
        if (WfUtils.isEmpty(errorInfo)) {
            errorInfo = validateTask(commandContext);
        }

        if (WfUtils.isNotEmpty(errorInfo)) {
            ret.setSuccess(false);
            ret.setErrorInfo(errorInfo);
        }

        return ret;
    }

    private String validateProcessState(CommandContext commandContext) {

        // Checks run in a fixed order and the first failing one returns its message; an empty
        // string means every process-level check passed.
        Long hiTaskId = hiTask.getId();
        if ("YunzhijiaTask".equals(hiTask.getCategory())) {
            return ResManager.loadKDString("会审节点不能撤回。", "UpgradeWithdrawTaskCmd_4", "bos-wf-engine");
        }

        // The variable is looked up by this task's id, so only a reject into a fork that was
        // recorded against this task blocks it.
        HistoricVariableInstanceEntity dynType = commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarName(hiTaskId, "dynType");
        if (dynType != null && "rejectToForkInner".equals(dynType.getValue())) {
            return ResManager.loadKDString("驳回到分支内部，不允许撤回。", "UpgradeWithdrawTaskCmd_129", "bos-wf-engine");
        }

        // The variable holds task ids as one string; only a whole id in it matches, not a part of
        // another listed id.
        if (WfUtils.isNotEmptyString(procInst.getVariableLocal("canNotWithdrawTasks")) && Pattern.compile("(?<!\\d)" + hiTaskId + "(?!\\d)").matcher((String) procInst.getVariableLocal("canNotWithdrawTasks")).find()) {
            return ResManager.loadKDString("拆分策略为驳回走全部与跳转不支持撤回。", "UpgradeWithdrawTaskCmd2_8", "bos-wf-engine");
        }

        // Any non-empty value counts, whatever node id it names.
        if (WfUtils.isNotEmptyString(procInst.getVariableLocal("enterBoundaryErrorNodeId"))) {
            return ResManager.loadKDString("流程已经进入异常分支不能撤回。", "UpgradeWithdrawTaskCmd_10", "bos-wf-engine");
        }

        // With strong control on, a first-node task that still has a live runtime row under the
        // same id is refused; without strong control this check is skipped.
        if (WfConfigurationUtil.isSupportStrongControl()) {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
            FlowElement curFlowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
            if (BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement)) {
                TaskEntity task = commandContext.getTaskEntityManager().findById(hiTaskId);
                if (task != null) {
                    return ResManager.loadKDString("人工节点不能撤回。", "UpgradeWithdrawTaskCmd_30", "bos-wf-engine");
                }
            }
        }

        return "";
    }

    private String validateTask(CommandContext commandContext) {

        // 流程发起人取回退的时候，存储历史处理人
        if (hiUserActInsts.isEmpty()) {
            // No following records is normally a refusal. The one exception is a first-node task
            // whose current records all come from the start signal, which is the initiator taking
            // the task back.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
            FlowElement curFlowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
            // 首节点且后续处理记录都来自开始节点，说明是流程发起人直接取回任务
            boolean isFirstNodeWithdraw = BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement);
            List<HiUserActInstEntity> allUserActInsts;
            if (isFirstNodeWithdraw) {
                // The records are looked up by the process instance's id, not by the task, so
                // every current record of the instance must pass.
                allUserActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInst.getId());
                for (HiUserActInstEntity userActInst : allUserActInsts) {
                    // A single record whose last user node id lacks "StartSignal" is enough to
                    // refuse; with no records at all the flag stays true.
                    if (!userActInst.getLastUserNodeActId().contains("StartSignal")) {
                        isFirstNodeWithdraw = false;
                        break;
                    }
                }
                if (isFirstNodeWithdraw) {
                    // The start-signal records replace the empty list so the later checks run over
                    // them.
                    hiUserActInsts.addAll(allUserActInsts);
                    logger.info("修复hisuers" + WfUtils.listToString(hiUserActInsts, ","));
                }
            }
            if (!isFirstNodeWithdraw) {
                return ResManager.loadKDString("该节点不能撤回（后续已经被处理或流程已经进入边界）。", "UpgradeWithdrawTaskCmd_6", "bos-wf-engine");
            }
        }

        List<Long> actInstIds = new ArrayList<>();
        Set<String> activityIds = new HashSet<>();

        // May throw KDException directly; on return it has filled actInstIds and activityIds from
        // every record.
        collectDataAndValidateExecuteType(procInst, hiUserActInsts, actInstIds, activityIds, commandContext);

        List<Long> taskIds = new ArrayList<>();

        if (!actInstIds.isEmpty()) {
            logger.info(WfUtils.listToString(actInstIds, ","));
            // Only activity instances that carry a task id yield follow-up tasks; the rest add
            // nothing to taskIds.
            List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
                    .findByQueryFilters(new QFilter[]{new QFilter("id", "in", actInstIds)});
            for (HistoricActivityInstanceEntity actInst : actInsts) {
                if (WfUtils.isNotEmpty(actInst.getTaskId())) {
                    taskIds.add(actInst.getTaskId());
                }
            }
        }

        // With no follow-up tasks the freeze, co-review and boundary checks are all skipped and
        // withdrawal is allowed.
        if (taskIds.isEmpty()) {
            return "";
        }
        logger.info(WfUtils.listToString(taskIds, ","));
        BpmnModel bpmnModel = null;
        List<Long> yzjParentTaskIds = new ArrayList<>();
        Long procInstId = procInst.getProcessInstanceId();
        // The filter keeps only tasks of this same process instance, even if other ids were
        // collected.
        List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
                new QFilter[]{new QFilter("processInstanceId", "=", procInstId), new QFilter("id", "in", taskIds)});
        // This loop variable shadows the hiTask field; inside the loop it is a follow-up task, not
        // the one being withdrawn.
        for (HistoricTaskInstanceEntity hiTask : tasks) {
            // 判断是否冻结
            String handleState = hiTask.getHandleState();
            String category = hiTask.getCategory();
            // Frozen and dismissed-user-task states throw instead of returning a message, so
            // validate cannot wrap them in its result.
            if ("freeze".equals(handleState)) {
                throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager.loadKDString("冻结任务不能撤回。", "UpgradeWithdrawTaskCmd_11", "bos-wf-engine")});
            }

            if ("UserTask".equals(category) && "dismissed".equals(handleState)) {
                throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager.loadKDString("驳回到人工节点后不能撤回。", "UpgradeWithdrawTaskCmd_113", "bos-wf-engine")});
            }

            // 共享审批节点由撤回监听决定是否允许撤回
            if ("SSCApprove".equals(category)) {
                // The model is loaded lazily and reused by the boundary check below, so it is read
                // at most once here.
                if (bpmnModel == null) {
                    bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
                }
                FlowElement flowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
                TaskEntity task = commandContext.getTaskEntityManager().findById(hiTask.getId());

                // A false listener answer refuses at once and names the node by its definition
                // key; an approve-type task then skips the co-review collection through continue.
                if (!(commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeCanWithdrawListeners((UserTask) flowElement, task))) {
                    return String.format(ResManager.loadKDString("原因：%s节点不允许撤回 。", "ExecutionWithdrawValidator_6", "bos-wf-engine"), hiTask.getTaskDefinitionKey());
                }

                continue;
            }

            // 收集会审任务的父任务id，用于判断会审是否已经审批
            if ("YunzhijiaTask".equals(category)) {
                // Parent ids are only gathered here; whether any sibling has finished is checked
                // once after the loop.
                yzjParentTaskIds.add(hiTask.getParentTaskId());
            }
        }

        // 会审已有审批结束的任务则不能撤回
        if (!yzjParentTaskIds.isEmpty()) {
            // Any task under one of these parents in this instance with an end time means someone
            // in the co-review has already acted.
            QFilter[] filters = new QFilter[]{new QFilter("processInstanceId", "=", procInstId),
                    new QFilter("parentTaskId", "in", yzjParentTaskIds), new QFilter("endTime", "is not null", null)};
            if (commandContext.getHistoricTaskInstanceEntityManager().exist(filters)) {
                return ResManager.loadKDString("会审节点已经审批。", "UpgradeWithdrawTaskCmd_69", "bos-wf-engine");
            }
        }

        // 校验节点跨边界撤回
        if (bpmnModel == null) {
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
        }

        // The boundary check runs only when the main process has boundary events. Every activity
        // id the records passed through must be a non-boundary node; for example activityIds {A,
        // B} against non-boundary {A} refuses because of B.
        List<BoundaryEvent> event = bpmnModel.getMainProcess().findFlowElementsOfType(BoundaryEvent.class, false);
        if (!event.isEmpty()) {
            Set<String> notInBoundaryNodeIds = bpmnModel.getMainProcess().getNonBoundaryNodes();
            for (String activityId : activityIds) {
                if (!notInBoundaryNodeIds.contains(activityId)) {
                    return ResManager.loadKDString("不能跨边界撤回。", "UpgradeWithdrawTaskCmd_9", "bos-wf-engine");
                }
            }
        }
        return "";
    }

    /**
     * Walks every record and throws on the first that forbids withdrawal; the two collections
     * passed in are output parameters filled as it goes.
     */
    private void collectDataAndValidateExecuteType(ExecutionEntity procInst, List<HiUserActInstEntity> hiUserActInsts,
                                                   List<Long> curActInstIds, Set<String> activityIds, CommandContext commandContext) {

        boolean hasCallActivity = false;
        boolean isApproved = false;
        for (HiUserActInstEntity h : hiUserActInsts) {
            // 上一个人工节点不是开始节点，说明已经经过审批
            if (!isApproved && !h.getLastUserNodeActId().contains("StartSignal")) {
                isApproved = true;
                withdrawCmd.setApproved(isApproved);
            }

            String type = h.getEndType();

            // A jump end type, or any end time below, means the node after the record was already
            // handled; the message names the record's last node in the request's language.
            if ("jump".equals(type)) {
                throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{String.format(ResManager
                        .loadKDString("%1$s的后续节点已经被处理。", UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine"), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), RequestContext.get().getLang().toString()))});
            }

            // Refused when another branch of the fork jumped or rejected back to or before the
            // split.
            if ("forkJumpOrReject".equals(type)) {
                throw new KDException(WFErrorCode.canNotWithdraw(),
                        new Object[]{ResManager.loadKDString("其他分支已经跳转或驳回到拆分或拆分之前节点，当前分支不能撤回。", "UpgradeWithdrawTaskCmd_20", "bos-wf-engine")});
            }

            if (h.getEndTime() != null) {
                throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{String.format(ResManager
                        .loadKDString("%1$s的后续节点已经被处理。", UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine"), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), RequestContext.get().getLang().toString()))});
            }

            String currentActId = h.getCurrentActId();
            // 子流程逻辑
            if (currentActId.contains("CallActivity")) {
                hasCallActivity = true;
            }

            String pathJson = h.getPathJson();
            if (WfUtils.isNotEmpty(pathJson)) {
                // 经过节点全部加入，为了后面处理跨边界撤回
                List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJson, PathJson.class);
                for (PathJson pj : paths) {
                    String nodeId = pj.getNodeId();
                    activityIds.add(nodeId);
                    // 经过子流程时，只有执行方式为skip的才允许撤回
                    if (nodeId.contains("CallActivity")) {
                        HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(pj.getActInstId());
                        if (!actInst.getExecutionType().equals("skip")) {
                            throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager.loadKDString("经过子流程且已经子流程已经审批结束。",
                                    "ExecutionWithdrawValidator_3", "bos-wf-engine")});
                        }
                    }
                }
            }

            // Both ends of the record join the path nodes, so the boundary check covers the
            // current node and the last user node too.
            activityIds.add(currentActId);
            activityIds.add(h.getLastUserNodeActId());

            // Collected for validateTask, which turns these activity instances into follow-up task
            // ids.
            curActInstIds.add(h.getCurrentActinstId());
        }

        // With nothing approved yet, a process that has a super execution is refused, so
        // withdrawal must go through the parent.
        if (!isApproved && WfUtils.isNotEmpty(procInst.getSuperExecutionId())) {
            throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager.loadKDString("存在父流程，只能在父流程撤回任务。", "UpgradeWithdrawTaskCmd_106", "bos-wf-engine")});
        }

        if (hasCallActivity) {
            // Only unfinished child process instances are kept; finished ones neither block
            // withdrawal nor reach withdrawCmd.
            List<HistoricProcessInstanceEntity> subHiProcInsts = commandContext.getHistoricProcessInstanceEntityManager().findChildExecutionsByProcessInstanceId(procInst.getId());
            List<Long> subHiProcInstIds = new ArrayList<>(16);
            for (HistoricProcessInstanceEntity hiProcInst : subHiProcInsts) {
                if (hiProcInst.getEndTime() == null) {
                    subHiProcInstIds.add(hiProcInst.getId());
                }
            }

            if (!subHiProcInstIds.isEmpty()) {
                // The ids are handed to withdrawCmd before the approval query, so they are set
                // even when the next check throws.
                withdrawCmd.setSubProcInstIds(subHiProcInstIds);
                // 未结束的子流程中已有处理结束的节点则不能撤回
                QFilter procfilter = new QFilter("proInstId", "in", subHiProcInstIds);
                QFilter endfilter = new QFilter("endTime", "is not null", null);
                // One ended handling record in any unfinished sub-process is enough to refuse.
                boolean subProcIsApproved = commandContext.getHiUserActInstEntityManager().exist(new QFilter[]{procfilter, endfilter});

                logger.info("存在子流程" + subProcIsApproved + WfUtils.listToString(subHiProcInstIds, ","));
                if (subProcIsApproved) {
                    throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
                            ResManager.loadKDString("存在子流程且子流程已经审批。", "ExecutionWithdrawValidator_2", "bos-wf-engine")});
                }
            }
        }
    }

}
