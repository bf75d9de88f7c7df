/*
 * Serves process executions (entity wf_execution) and the task centre's lists of processes a user
 * started. The SQL pair (page and count) shares toApplyFrom, which writes the FROM and WHERE text
 * and appends each parameter to a list in the order of its placeholders. The QFilter pair (page
 * and count) shares toApplyFilters. Both paths keep only executions the user created that have no
 * parent and no super execution. processInstanceEnded records the end in history, runs the
 * process's execution listeners for the event, and registers a finish listener that runs when the
 * command context closes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.ProcessInstanceFinishListener;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

	public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ExecutionEntity> getManagedEntityClass() {
		return ExecutionEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_execution";
	}

	// -- task centre lists --
	@Override
	public DynamicObjectCollection getRootProinstancesByStartuserid(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, List<Object> params, String orderBy) {
		// Collects the parameters in placeholder order. toApplyFrom adds the language first, then
		// the user id, then whatever billFilterSql appends.
		List<Object> all = new ArrayList<>();
		// TOP covers every row up to the end of the page. For example, start 20 and limit 10 give
		// TOP 30, and queryPage also gets start and limit. The caller's order comes first and the
		// creation date, newest first, breaks ties. With an empty orderBy the list is newest first
		// only.
		String sql = "SELECT TOP " + (start + limit) + " a.fid id, a.fbillno billno, a.fentitynumber entitynumber, a.fcreatedate createdate, "
				+ "a.fsuspensionstate suspensionstate, a.fprocesstype processtype, a.factivityid activityid, a.fpresentassignee presentassignee, "
				+ lang("fsubject", "subject") + ", " + lang("fentrabillname", "entrabillname") + ", " + lang("factivityname", "activityname")
				+ toApplyFrom(uid, billType, entityNumber, filterSql, params, all)
				+ " ORDER BY " + (WfUtils.isEmpty(orderBy) ? "" : orderBy + ", ") + "a.fcreatedate DESC";
		return queryPage("wf_execution.toApply", sql, all, start, limit);
	}

	@Override
	public Long getRootProinstancesCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		List<Object> all = new ArrayList<>();
		// Uses the same FROM and WHERE as the page, so the count matches the rows the list can
		// show.
		return queryCount("wf_execution.toApplyCount", "SELECT count(1) count" + toApplyFrom(uid, billType, entityNumber, filterSql, params, all), all);
	}

	@Override
	public DynamicObjectCollection getToApplyProcess(EntityQueryParams query) {
		return queryPage(getEntityName(), query, "createdate desc", toApplyFilters(query));
	}

	@Override
	public Long getToApplyProcessCount(EntityQueryParams query) {
		return queryCount(getEntityName(), query, toApplyFilters(query));
	}

	private static QFilter[] toApplyFilters(EntityQueryParams query) {
		// Has the same conditions as the SQL WHERE: the creator is the user, and parentId and
		// superExecutionId are both 0.
		return new QFilter[] { new QFilter("creatorId", "=", query.getUserId()), new QFilter("parentId", "=", 0L),
				new QFilter("superExecutionId", "=", 0L) };
	}

	private static String lang(String column, String alias) {
		// Gives the localized column read from the locale row b, which is joined to the execution
		// a.
		return WfMultiLangUtils.getGeneralLangSQL("wf_execution", "a", "b", column, alias, alias);
	}

	/** FROM and WHERE of the processes to apply; the parameters go to all in their order. */
	private static String toApplyFrom(String uid, String billType, String entityNumber, String filterSql, List<Object> params, List<Object> all) {
		// The language goes first because the `?` in the join to b comes before the `?` in the
		// WHERE.
		all.add(RequestContext.get().getLang().toString());
		// Throws NumberFormatException when uid is null or not a number.
		all.add(Long.valueOf(uid));
		StringBuilder sql = new StringBuilder(" FROM t_wf_execution a LEFT JOIN t_wf_execution_l b ON b.fid = a.fid AND b.flocaleid = ?")
				.append(" WHERE a.fcreatorid = ? AND a.fparentid = 0 AND a.fsuperexec = 0");
		// billFilterSql appends its parameters after the two above, matching where its SQL lands.
		return sql.append(billFilterSql(billType, entityNumber, filterSql, params, all)).toString();
	}

	// -- a process instance has ended --
	@Override
	public void processInstanceEnded(ExecutionEntity processInstance) {
		processInstanceEnded(processInstance, "end");
	}

	@Override
	public void processInstanceEnded(ExecutionEntity processInstance, String eventName) {
		// The history record is written before the listeners run.
		Context.getCommandContext().getHistoryManager().recordProcessInstanceEnd(processInstance);
		Process process = ProcessDefinitionUtil.getProcess(processInstance.getProcessDefinitionId(), processInstance.getProcessInstanceId());
		// With no process definition found, listeners are skipped, but the finish listener is
		// still registered.
		if (process != null) {
			processEngineConfiguration.getListenerNotificationHelper().executeExecutionListeners(process, processInstance, eventName);
		}
		// Each list holds one element. Wrapping in ArrayList makes the lists modifiable, which
		// Collections.singletonList alone is not.
		Context.getCommandContext().addCloseListener(new ProcessInstanceFinishListener(processInstance,
				new ArrayList<>(Collections.singletonList(processInstance.getEntityNumber())),
				new ArrayList<>(Collections.singletonList(processInstance.getBusinessKey())), WfConfigurationUtil.useCleanFrame()));
	}
}
