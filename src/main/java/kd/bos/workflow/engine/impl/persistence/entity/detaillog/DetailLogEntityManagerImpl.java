/*
 * Persists and reads workflow detail-log steps in wf_detaillog. A comment or a transfer/delegation
 * handle log becomes a step only when its task's history marks it as a no-code flow's:
 * createForNoCodeTask copies the task's process, node, bill and states, the caller adds user and
 * opinion, and recordDetailLog stamps the date and inserts. Reads go through the ORM by task id or
 * through a hand-built SQL join with the language text table.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class DetailLogEntityManagerImpl extends AbstractEntityManager<DetailLogEntity> implements DetailLogEntityManager {

	public DetailLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DetailLogEntity> getManagedEntityClass() {
		return DetailLogEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_detaillog";
	}

	@Override
	public void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog) {
		// Stamped here, so every step saved through this method, however it was built, carries the
		// time of saving; the commandContext is not used.
		detailLog.getDynamicObject().set("createDate", WfUtils.now());
		insert(detailLog);
	}

	@Override
	public void recordDetailLogFromComment(CommandContext commandContext, CommentEntity comment) {
		DetailLogEntity detailLog = createForNoCodeTask(commandContext, comment.getTaskId());
		// Null means the task is missing from history or is not a no-code flow's, and then nothing
		// is written.
		if (detailLog != null) {
			detailLog.setUserId(comment.getDynamicObject().getLong("userId"));
			detailLog.setOpinion(comment.getDynamicObject().getLocaleString("message"));
			recordDetailLog(commandContext, detailLog);
		}
	}

	@Override
	public void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity handleLog) {
		DetailLogEntity detailLog = createForNoCodeTask(commandContext, handleLog.getTaskId());
		if (detailLog != null) {
			// The handle log's owner, not its assignee, is the step's user; the assignee text
			// becomes a single-value LocaleString opinion, and the handle log's type overwrites
			// the handle state copied from the task.
			detailLog.setUserId(handleLog.getOwnerId());
			detailLog.setOpinion(new LocaleString(handleLog.getAssignee()));
			detailLog.setHandleState(handleLog.getType());
			recordDetailLog(commandContext, detailLog);
		}
	}

	/** A step of the task, from its history, when it is a no-code flow's; else null. */
	private DetailLogEntity createForNoCodeTask(CommandContext commandContext, Long taskId) {
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		// Compared with the name of ModelType.NoCodeFlow ignoring case; a null process type fails
		// the test, so null is returned.
		if (task == null || !ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())) {
			return null;
		}
		DynamicObject taskObject = task.getDynamicObject();
		DetailLogEntity detailLog = create();
		detailLog.setProcInstId(task.getProcessInstanceId());
		detailLog.setTaskId(taskId);
		detailLog.setActivityId(task.getTaskDefinitionKey());
		detailLog.setBusinessKey(taskObject.getString("businessKey"));
		detailLog.setEntityNumber(taskObject.getString("entityNumber"));
		detailLog.setEntityName(taskObject.getLocaleString("entityName"));
		detailLog.setHandleState(task.getHandleState());
		detailLog.setExecutionType(task.getExecutionType());
		return detailLog;
	}

	@Override
	public List<DetailLogEntity> findDetailLogsByTaskId(Long taskId) {
		return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
	}

	@Override
	public DynamicObjectCollection getDetailLogList(String filterSql, List<Object> params, String orderBy) {
		// The locale placeholder in the join comes first, so the caller's params must follow in
		// the order of their placeholders in filterSql. filterSql is appended verbatim after WHERE
		// 1 = 1, which is why it starts with " and"; ORDER BY is added only for a non-empty
		// orderBy. The LEFT JOIN keeps rows with no text in the current language.
		String sql = "SELECT a.fid id, a.ftaskid taskId, a.fprocinstid procinstId, a.fprocdefid procdefId, a.factivityid activityId, "
				+ lang("factivityname", "activityName") + ", a.fentitynumber entityNumber, a.fbusinesskey businessKey, "
				+ "a.fcreatedate createDate, " + lang("fprocessname", "processName") + ", a.fassigneeid assigneeId, '' assigneeAvatar, "
				+ "a.fassignee assignee, a.fhandlestate handleState, a.fcategory category, " + lang("fopinion", "opinion")
				+ ", a.ferrormessage errorMessage, a.fchannel channel, a.fmessageid messageId, '' nodeBusinessKey, '' nodeEntityNumber "
				+ "FROM t_wf_detaillog a LEFT JOIN t_wf_detaillog_l b ON a.fid = b.fid AND b.flocaleid = ? WHERE 1 = 1 "
				+ (filterSql == null ? "" : filterSql) + (WfUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy);
		List<Object> all = new ArrayList<>();
		// Added first to match the join's placeholder; a null params adds nothing after it.
		all.add(RequestContext.get().getLang().name());
		if (params != null) {
			all.addAll(params);
		}
		return queryPage(WfUtils.createAlgoKey("getDetailLogList"), sql, all, 0, -1);
	}

	private String lang(String column, String alias) {
		// Uses a for the log and b for its text table, matching the aliases in the FROM clause.
		return WfMultiLangUtils.getGeneralLangSQL(getEntityName(), "a", "b", column, alias, alias);
	}
}
