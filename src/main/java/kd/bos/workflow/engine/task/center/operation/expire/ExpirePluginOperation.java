/*
 * Runs a configured extension plugin when a task's expire time control fires. After confirming the
 * task still exists, it takes the per-task expire lock and passes the plugin value and the task to
 * ExternalInterfaceUtil with the EXPIREPLUGIN caller type. Any exception inside the locked block
 * is caught and logged, so a failing plugin does not propagate to the caller.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 自定义动作-插件
 */
public class ExpirePluginOperation implements IExpireOperation {

    private static Log logger = LogFactory.getLog(ExpirePluginOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // Without a plugin param there is nothing to call.
        if (params == null || params.get("plugin") == null) {
            return;
        }
        String value = (String)params.get("plugin");
        Long taskId = context.getTaskId();
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (task == null) {
            logger.info(String.format("task[%s] may has been dealed.", taskId));
            return;
        }

        // Same lock key as ExpireAutoAuditOperation for this task, so the two do not run
        // concurrently on it; the lock waits up to one minute.
        try (DLock lock = DLock.create(String.format("wf/expireOperation/%s", context.getTaskId()), "ExpirePluginOperation").fastMode()) {
            boolean lockNotNeededOrSuccess = lock.tryLock(60000);
            if (lockNotNeededOrSuccess) {
                ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.EXPIREPLUGIN, value, task);
            } else {
                logger.info(String.format("taskId[%s] is executing by other thread.", taskId));
            }
        } catch (Exception e) {
            logger.info(String.format("expire plugin error, implemetation:%s,message:%s", value, WfUtils.getExceptionStacktrace(e)));
        }

    }

    /**
     * pluginExpire is the operation number; the map is sized for its three entries.
     */
    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>(3);
        meta.put("value", "pluginExpire");
        meta.put("name", ResManager.loadKDString("插件", "ExpirePluginOperation_0", "bos-wf-engine", new Object[0]));
        meta.put("formId", "wf_pluginexpire");
        return meta;
    }
}
