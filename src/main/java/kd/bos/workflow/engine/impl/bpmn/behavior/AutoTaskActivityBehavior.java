/*
 * Runs an automatic task node. After the boot-skip check, DynamicFlowUtil decides whether the node
 * is skipped. If it is not, the service executor is replaced, the event name is set to "autoTask"
 * while AutoTaskUtil calls the external interface, and then the base behavior runs. A
 * KDBizException, thrown bare or wrapped as the cause of a WFBizException, is swallowed when it
 * matches a boundary event; all other exceptions are rethrown. A skipped node has its execution
 * type and reason recorded in history before it continues.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;

/**
 * 自动任务节点行为
 *
 */
public class AutoTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;
    protected AutoTask autoTask;

    public AutoTaskActivityBehavior(AutoTask autoTask) {
        this.autoTask = autoTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, autoTask);
        if (skipWhenBoot) {
            super.execute(execution);
            return;
        }
        SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity) execution);

        if (!skip.isSkip()) {
            try {
                replaceServiceExecutor(execution, this.autoTask);
                execution.setEventName("autoTask");
                AutoTaskUtil.executeExternalInterface(autoTask, execution, false);
                // The base behavior runs inside the try, so its exceptions go through the same
                // boundary matching. When a matched exception is swallowed, super.execute is not
                // reached in this method.
                super.execute(execution);
            } catch (Exception e) {
                // business exceptions matched by a boundary event are swallowed, all others are rethrown
                if (e instanceof WFBizException && ((WFBizException) e).getCause() != null
                        && ((WFBizException) e).getCause() instanceof KDBizException) {
                    KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
                    if (!ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity) execution)) {
                        throw e;
                    }
                } else if (e instanceof KDBizException) {
                    KDBizException kdBizExeception = (KDBizException) e;
                    if (!ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity) execution)) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                // The event name is cleared on every path, including when an exception is
                // rethrown.
                execution.setEventName(null);
            }
        } else {
            logger.info(String.format("节点[%s-%s] skip", autoTask.getId(), autoTask.getName()));
            CommandContext commandContext = Context.getCommandContext();
            // History records why the node was skipped before the base behavior moves the flow on.
            commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, skip.getExecutionType(), skip.getSkipReason());
            super.execute(execution);
        }

    }
}
