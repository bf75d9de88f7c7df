/*
 * Fetches one page of task center rows for a user. The query is chosen by type: toHandle reads
 * tasks, handled reads historic tasks, toApply reads root process instances from executions, and
 * applyed reads historic process instances. For handled rows, while showSubmitLog() is false,
 * execute appends a clause to fiterSql that hides skipped submit records. The clause targets alias
 * a when single-table history queries are on and the history-to-comment update is complete,
 * otherwise alias d. start and limit page the rows, and params and orderBy go to the query
 * unchanged. Any other type returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDataCmd implements Command<DynamicObjectCollection>, Serializable{
	private static final long serialVersionUID = 1L;
	
	private int start;
	private int limit;
	private String uid;
	private String businesskey;
	private String billType;
	private String entityNumber;
	private String type;
	private String fiterSql;
	/**
	 * Values bound into fiterSql; as a transient field it is not part of the serialized form.
	 */
	private transient List<Object> params;
	private String orderBy;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public GetTaskCenterDataCmd(int start, int limit, String uid, String businesskey, String billType, String entityNumber,
			String type, String fiterSql, List<Object> params, String orderBy) {
		this.start = start;
		this.limit = limit;
		this.uid = uid;
		this.businesskey = businesskey;
		this.billType = billType;
		this.entityNumber = entityNumber;
		this.type = type;
		this.fiterSql = fiterSql;
		this.params = params;
		this.orderBy = orderBy;
	}

	@Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        if ("handled".equalsIgnoreCase(type) && !MessageSystemParamterUtils.showSubmitLog()) {
            StringBuilder sBuffer = new StringBuilder();
            // A null filter makes the result start with "and not ...". A non-null filter is joined
            // with no space, so it must end where an "and" clause can follow.
            if (fiterSql != null) {
                sBuffer.append(fiterSql);
            }
         // 是否开启了单表查询
            if(WfConfigurationUtil.isHiTaskSingleTableQuery()&&WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            	sBuffer.append("and not (a.fresultnumber = 'submit' and a.fhandlestate = 'handled' and a.fexecutiontype = 'skip')");
            	
            }else {
            	sBuffer.append("and not (d.fresultnumber = 'submit' and d.fhandlestate = 'handled' and d.fexecutiontype = 'skip')");
            }
                   // The merged filter replaces the field and is what the handled query receives.
                   fiterSql = sBuffer.toString();
        }
        // A null type throws NullPointerException here, because a switch on a String calls
        // hashCode.
        switch (type) {
            case "toHandle":
                // Only the to-handle query takes the extra "pc" argument.
                return commandContext.getTaskEntityManager().getToHandleTasksByParticipantIdForMC(uid, billType,
                        entityNumber, start, limit, fiterSql, "pc", params, orderBy);
            case "handled":
            	return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(uid, billType,
                        entityNumber, start, limit, fiterSql, params, orderBy);
            case "toApply":
                return commandContext.getExecutionEntityManager().getRootProinstancesByStartuserid(uid, billType,
                        entityNumber, start, limit, fiterSql, params, orderBy);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceByStartuserid(uid, billType,
                        entityNumber, start, limit, fiterSql, params, orderBy);
                default:
                  break;
        }

        // Callers must expect null for a type outside the four cases, whereas the count commands
        // return 0.
        return null;
    }
	
}
