/*
 * Counts a user's handled tasks or historic started processes through the union count queries of
 * the history entity managers. When type is handled and submit logs are hidden, it appends the
 * same clause hiding skipped submit records that the other task center commands add. Only handled
 * and applyed are supported.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterUnionDataCountCmd implements Command<Long>, Serializable{
	
	private static final long serialVersionUID = 1L;
	private String uid;
	private String type;
	private String billType;
	private String entityNumber;
	private String filterSql;
	private transient List<Object> params;

	public GetTaskCenterUnionDataCountCmd(String uid, String type, String billType, String entityNumber,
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
        // This runs only for handled, and only when showSubmitLog() is false.
        if ("handled".equalsIgnoreCase(type) && !MessageSystemParamterUtils.showSubmitLog()) {
            StringBuilder sBuffer = new StringBuilder();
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
        // toHandle and toApply have no union count here, so they fall to default like any unknown
        // type; a null type throws NullPointerException.
        switch (type) {
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksUnionCountByAssigneeid(uid,
                        billType, entityNumber, filterSql, params);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceUnionCountByStartuserid(uid,
                        billType, entityNumber, filterSql, params);
                default:
                  break;
        }

        // Unsupported types return 0 without any query.
        return 0L;
    }

}
