/*
 * Counts what the list command fetches: it switches on the same four query types and asks the
 * matching entity manager for a total instead of rows, passing the params through unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAndTaskDatasCountCmd implements Command, Serializable {
    private EntityQueryParams entityQueryParams;

    public GetProcessAndTaskDatasCountCmd(EntityQueryParams entityQueryParams){
        this.entityQueryParams = entityQueryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        Long totalCount = null;
        // A type not listed leaves totalCount null, so execute returns null rather than zero, and
        // a null query type throws NullPointerException from the string switch.
        switch (entityQueryParams.getQueryType()){
            case "delegateHandled":
                totalCount = commandContext.getHistoricTaskInstanceEntityManager().getDelegateTaskCount(this.entityQueryParams);
                break;
            case "handled":
                totalCount = commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskCount(this.entityQueryParams);
                break;
            case "toApply":
                totalCount = commandContext.getExecutionEntityManager().getToApplyProcessCount(this.entityQueryParams);
                break;
            case "applyed":
                totalCount = commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcessCount(this.entityQueryParams);
                break;
        }
        return totalCount;
    }
}
