/*
 * Counts the task center rows a user has for a type, over the same four types as the paging
 * command. For handled rows, while submit logs are hidden, the same clause hiding skipped submit
 * records is appended to filterSql. The count comes from each entity manager's count method with
 * billType, entityNumber, the filter and params. An unknown type gives 0.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDataCountCmd implements Command<Long>, Serializable{
	
	private static final long serialVersionUID = 1L;
	private String uid;
	private String type;
	private String billType;
	private String entityNumber;
	private String filterSql;
	/**
	 * Values bound into filterSql; transient, so not serialized with the command.
	 */
	private transient List<Object> params;

	public GetTaskCenterDataCountCmd(String uid, String type, String billType, String entityNumber,
			String filterSql, List<Object> params) {
		this.uid = uid;
		this.type = type;
		this.billType = billType;
		this.entityNumber = entityNumber;
		this.filterSql = filterSql;
		this.params = params;
	}

	@Override
    public Long execute(CommandContext commandContext) {
        if ("handled".equalsIgnoreCase(type) && !MessageSystemParamterUtils.showSubmitLog()) {
            StringBuilder sBuffer = new StringBuilder();
            // A null filter makes the merged text start with the "and not" clause. Otherwise it is
            // appended directly after the given filter.
            if (filterSql != null) {
                sBuffer.append(filterSql);
            }
         // 是否开启了单表查询
            if(WfConfigurationUtil.isHiTaskSingleTableQuery()&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            	sBuffer.append("and not (a.fresultnumber = 'submit' and a.fhandlestate = 'handled' and a.fexecutiontype = 'skip')");
            	
            }else {
            	sBuffer.append("and not (d.fresultnumber = 'submit' and d.fhandlestate = 'handled' and d.fexecutiontype = 'skip')");
            }
                filterSql = sBuffer.toString();
        }
        // A null type throws NullPointerException, since a String switch calls hashCode.
        switch (type) {
            case "toHandle":
                return commandContext.getTaskEntityManager().getToHandleTasksCountByParticipantId(uid, billType,
                        entityNumber, filterSql, params);
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(uid,
                        billType, entityNumber, filterSql, params);
            case "toApply":
                return commandContext.getExecutionEntityManager().getRootProinstancesCountByStartuserid(uid,
                        billType, entityNumber, filterSql, params);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceCountByStartuserid(uid,
                        billType, entityNumber, filterSql, params);
                default:
                  break;
        }

        // Returning 0 rather than null lets the Long be unboxed without a null check.
        return 0L;
    }

}
