/*
 * Dispatches a list query on the query type held in its EntityQueryParams. Handled and
 * delegated-handled tasks come from the historic task manager, processes still to apply come from
 * the execution manager, and applied processes come from the historic process manager, and each
 * manager receives the same params object.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAndTaskDatasCmd implements Command<DynamicObjectCollection>, Serializable {
    private EntityQueryParams entityQueryParams;

    public GetProcessAndTaskDatasCmd(EntityQueryParams entityQueryParams){
        this.entityQueryParams = entityQueryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        DynamicObjectCollection resultDynamicObjectSet = null;
        // A null query type makes the string switch throw NullPointerException, and any type not
        // listed here matches no case, so the command returns null.
        switch (entityQueryParams.getQueryType()){
            case "handled":
                resultDynamicObjectSet = commandContext.getHistoricTaskInstanceEntityManager().getHandledTasks(entityQueryParams);
                break;
            case "delegateHandled":
                resultDynamicObjectSet = commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(entityQueryParams);
                break;
            case "toApply":
                resultDynamicObjectSet = commandContext.getExecutionEntityManager().getToApplyProcess(this.entityQueryParams);
                break;
            case "applyed":
                resultDynamicObjectSet = commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcess(this.entityQueryParams);
                break;
        }
        return resultDynamicObjectSet;
    }
}
