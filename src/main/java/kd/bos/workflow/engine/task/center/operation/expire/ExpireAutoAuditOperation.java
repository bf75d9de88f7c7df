/*
 * Carries out the automatic-processing expire action on a task that is still open. It reloads the
 * task, takes a distributed lock keyed by task id, and resolves the configured decision together
 * with the matching time control's multilingual opinion and handler. It then deletes the
 * participants' to-dos and asks TaskHelper to auto-audit the execution. Parameters arrive as a map
 * keyed by the constants below, and getOperationMeta publishes the operation number
 * autoAuditExpire that the time-control lookup matches against.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 超期自动处理
 */
public class ExpireAutoAuditOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireAutoAuditOperation.class);

    /**
     * Keys for params and for each time control's JSON config; the decision and opinion keys are
     * read from both sides and compared, so both must use these names.
     */
    public static final String AUTO_DECISION_WHEN_MATCH = "autoDecisionWhenMatch";
    public static final String PROCESS_HANDLER = "processHandler";
    public static final String AUTO_OPINION_WHEN_MATCH = "autoOpinionWhenMatch";
    /**
     * Caller tag passed to ResumeDelegateTasksCmd before the auto-audit runs.
     */
    public static final String AUTOAUDITTASK = "expireAutoAuditTask";
    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // With no params nothing happens, because the decision to apply comes only from them.
        if (params != null) {
            String autoDecisionWhenMatch = (String)params.get(AUTO_DECISION_WHEN_MATCH);
            String autoOpinionWhenMatch = (String)params.get(AUTO_OPINION_WHEN_MATCH);

            // 以原始任务的生命周期进行驱动，只要原始任务还在，就进行执行
            Long taskId = context.getTaskId();
            // A null result means the task is already completed or removed, so there is nothing to
            // auto-process.
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            if (task == null) {
                logger.info("task Id 为：" + context.getTaskId() + "的任务已经被处理!");
                return;
            }
            // The lock key depends only on the task id and is the same key ExpirePluginOperation
            // uses, so those expire actions on one task do not overlap; try-with-resources
            // releases the lock on exit.
            try (DLock lock = DLock
                    .create(String.format("wf/expireOperation/%s", context.getTaskId()), String.format(ResManager.loadKDString("执行过期跳过[%s]", "ExpireAutoAuditOperation_1", "bos-wf-engine", new Object[0]), context.getTaskId())).fastMode()) {
                // Waits up to 60000 ms (one minute); on false the task is left untouched and only
                // a log line is written.
                boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                Long processInstanceId = context.getProcessInstanceId();
                if (lockNotNeededOrSuccess) {
                    UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(context.getProcessDefinitionId(), processInstanceId, context.getElementId());
                    DecisionOption autoDecision = null;
                    // Picks the first decision option whose number equals the
                    // autoDecisionWhenMatch param; with no match the whole action does nothing
                    // further.
                    for (DecisionOption d : userTask.getDecisionOptions()) {
                        if (d.getNumber().equals(autoDecisionWhenMatch)) {
                            autoDecision = d;
                            break;
                        }
                    }
                    if (autoDecision != null) {
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        // The participantAsAutoAuditor flag is applied to the object returned by
                        // clone() rather than to the AutoAudit held by the user task; a missing
                        // param passes null.
                        AutoAudit autoAudit = userTask.getAutoAudit().clone();
                        autoAudit.setParticipantAsAutoAuditor((Boolean)params.get("participantAsAutoAuditor"));
                        // 自动处理意见，自动处理人可配置，所以需要在这里取对应的多语言字段
                        List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
                        String id = "";
                        String cfg = "";
                        // Finds the first autoAuditExpire time control whose config carries the
                        // same opinion and decision as params; its id builds the multilingual keys
                        // below and its raw config is passed along with them. If none matches, id
                        // and cfg keep their initial values.
                        if (tcs != null && !tcs.isEmpty()) {
                            for (TimeControl tc : tcs) {
                                ExpireOperation op = tc.getOperation();
                                if (op != null && "autoAuditExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                                    Map<String, String> config = SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                                    if (autoOpinionWhenMatch.equals(config.get(AUTO_OPINION_WHEN_MATCH))
                                        && autoDecisionWhenMatch.equals(config.get(AUTO_DECISION_WHEN_MATCH))) {
                                        id = tc.getId();
                                        cfg = op.getConfig();
                                        break;
                                    }
                                }
                            }
                        }

                        // For task definition key T1 and time control id tc1 this gives
                        // T1.expireModel.timeControls.[tc1].operation.config.autoOpinionWhenMatch;
                        // the handler key differs only in its last segment.
                        String autoOpinionWhenMatchMultiKey =
                            String.format("%s.expireModel.timeControls.[%s].operation.config.autoOpinionWhenMatch", task.getTaskDefinitionKey(), id);

                        String processHandlerMatchMultiKey =
                            String.format("%s.expireModel.timeControls.[%s].operation.config.processHandler", task.getTaskDefinitionKey(), id);

                        ILocaleString localOpinion =
                            BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), autoOpinionWhenMatchMultiKey, cfg);


                        ILocaleString processHandler = BpmnModelUtil
                            .getMultiLangFieldValue(task.getProcessInstanceId(), processHandlerMatchMultiKey, cfg);

                        // The current participants' to-dos are deleted here, before the reject
                        // check, so they are removed whether or not the auto-audit below runs.
                        List<Long> users = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId);
                        CommandContext commandContext = Context.getCommandContext();
                        commandContext.getMessageService().deleteToDo(taskId, users);

                        // 驳回类决策且分支不可驳回时，不执行自动处理
                        String elementId = context.getElementId();
                        String decNumber = autoDecision.getNumber();
                        String rejectTargetId = null;
                        // Only reject or forceReject decisions pass a target, the item id of their
                        // first reject option; other decisions pass null.
                        if (("reject".equalsIgnoreCase(decNumber) || "forceReject".equalsIgnoreCase(decNumber)) && WfUtils.isNotEmptyForCollection(autoDecision.getRejectOptions())
                            && autoDecision.getRejectOptions().get(0) != null) {
                            rejectTargetId = autoDecision.getRejectOptions().get(0).getItemId();
                        }
                        boolean removeReject = new JudgeForkTaskCanRejectCmd(processInstanceId, elementId, rejectTargetId).execute(commandContext);
                        // The auto-audit runs unless the decision number is reject or forceReject
                        // (case-insensitive) and the fork check returned true; in that one case
                        // the action only logs.
                        if (!WfUtils.isNotEmpty(decNumber) || !("reject".equalsIgnoreCase(decNumber) || "forceReject".equalsIgnoreCase(decNumber)) || !removeReject) {
                            logger.info(String.format("ExpireAutoAuditOperation execute processInstanceId:%s,decNumber:%s,removeReject:%s,taskId:%s", processInstanceId, decNumber,
                                removeReject, taskId));
                            // Delegate tasks are resumed with the AUTOAUDITTASK tag before
                            // doAutoAudit is called with the chosen decision, opinion and handler.
                            new ResumeDelegateTasksCmd(taskId, AUTOAUDITTASK).execute(commandContext);
                            taskHelper.doAutoAudit(task.getExecution(), autoAudit, autoDecision, localOpinion, processHandler, true);
                        } else {
                            logger.info(String.format("ExpireAutoAuditOperation stop processInstanceId:%s,decNumber:%s,removeReject:%s,taskId:%s", processInstanceId, decNumber,
                                removeReject, taskId));
                        }

                    }

                } else {
                    logger.info("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }
        }
    }

    /**
     * Returns registration data: value is the operation number looked up in time-control configs,
     * name a localized label, and formId the configuration form.
     */
    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "autoAuditExpire");
        meta.put("name", ResManager.loadKDString("自动处理", "ExpireAutoAuditOperation_2", "bos-wf-engine", new Object[0]));
        meta.put("formId", "wf_autoauditoperation");
        return meta;
    }

}
