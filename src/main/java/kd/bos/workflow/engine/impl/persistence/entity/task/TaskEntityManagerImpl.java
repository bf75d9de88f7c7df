/*
 * Stores tasks (entity wf_task), finds them by bill, id or entity, and builds the task centre's
 * to-handle lists. The three list methods and the count share toHandleFrom, which joins each task
 * to the user's participant rows and their locale rows. It appends each parameter in the order of
 * its placeholder. toHandlePage adds the columns, the TOP bound and the order. Its participant
 * type chooses among all to-handle tasks, transferred ones and delegated ones, and it also decides
 * whose date and priority are shown.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

	public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TaskEntity> getManagedEntityClass() {
		return TaskEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_task";
	}

	@Override
	public List<TaskEntity> findTasksByBusinessKey(String businessKey) {
		// Returns every task of the bill, whatever its state.
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey) });
	}

	@Override
	public TaskEntity findById(Long id, String selectFields) {
		// Selects only selectFields with no order; if the id matches more than one row, the first
		// is returned.
		List<TaskEntity> found = findByQueryFilters(new QFilter[] { new QFilter("id", "=", id) }, selectFields, null);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date before, String orderBy, int size) {
		// The date bound is strict, so a task created exactly at `before` is left out. size caps
		// the rows returned.
		return findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("createDate", "<", before) },
				getSelectFields(), orderBy, size);
	}

	// -- task centre lists --
	@Override
	public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, String endType, List<Object> params, String orderBy) {
		// A null participant type lists the user's tasks through participant rows of every type.
		return toHandlePage(null, uid, billType, entityNumber, start, limit, filterSql, endType, params, orderBy);
	}

	@Override
	public Long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		List<Object> all = new ArrayList<>();
		// The count passes a null endType, so it counts tasks for both clients, unlike the page.
		String from = toHandleFrom(null, uid, billType, entityNumber, filterSql, null, params, all);
		return queryCount("wf_task.toHandleCount", "SELECT count(1) count" + from, all);
	}

	@Override
	public DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy) {
		// Transferred tasks, with no bill type or entity narrowing and no client filter.
		return toHandlePage("transfer", uid, null, null, start, limit, filterSql, null, params, orderBy);
	}

	@Override
	public DynamicObjectCollection getDelegateToHandleTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy) {
		// Delegated tasks, narrowed the same way as transferred ones.
		return toHandlePage("delegate", uid, null, null, start, limit, filterSql, null, params, orderBy);
	}

	/**
	 * The to-handle rows through the user's participant rows, of the given type when not null. A
	 * transferred or delegated task shows its own date and priority, and a transferred one, as its
	 * sender, who transferred it (the participant's assignee).
	 */
	private DynamicObjectCollection toHandlePage(String participantType, String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, String endType, List<Object> params, String orderBy) {
		// With no type, the participant row's date is used. With a type, the task's own date is
		// used, and the order follows the same column.
		String createDate = participantType == null ? "c.fcreatedate" : "a.fcreatedate";
		// TOP start+limit bounds the rows up to the end of the page. For example, start 0 and
		// limit 20 give TOP 20.
		StringBuilder sql = new StringBuilder("SELECT TOP ").append(start + limit).append(" a.fid id, a.fbillno billno, a.fentitynumber entitynumber, ")
				.append("a.fhandlestate handlestate, a.fprocinstid processinstanceid, a.fsuspensionstate suspensionstate, ")
				.append(createDate).append(" createdate, ").append(participantType == null ? "c" : "a").append(".fpriority priority, ")
				.append("transfer".equals(participantType) ? "c.fassignee sendername" : lang("wf_task", "fsendername", "sendername")).append(", ")
				.append(lang("wf_task", "fsubject", "subject")).append(", ").append(lang("wf_task", "fentityname", "entityname")).append(", ")
				.append(lang("wf_task", "fname", "name")).append(", ").append(lang("wf_task", "fstartname", "startname")).append(", ")
				.append(WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "cl", "fcurrentsubject", "currentsubject", "currentSubject"));
		// Filled only by toHandleFrom, whose placeholders are the first in the statement.
		List<Object> all = new ArrayList<>();
		sql.append(toHandleFrom(participantType, uid, billType, entityNumber, filterSql, endType, params, all));
		// The caller's order comes first and the chosen creation date, newest first, breaks ties.
		sql.append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ", ").append(createDate).append(" DESC");
		return queryPage("wf_task.toHandle", sql.toString(), all, start, limit);
	}

	private static String lang(String entityNumber, String column, String alias) {
		return WfMultiLangUtils.getGeneralLangSQL(entityNumber, "a", "b", column, alias, alias);
	}

	/** FROM and WHERE of the to-handle rows; the parameters go to all in their order. */
	private static String toHandleFrom(String participantType, String uid, String billType, String entityNumber, String filterSql, String endType,
			List<Object> params, List<Object> all) {
		// Added twice: once for the task locale row b and once for the participant locale row cl,
		// in the order of their joins.
		String lang = RequestContext.get().getLang().toString();
		all.add(lang);
		all.add(lang);
		// The third placeholder is the participant user, c.fuserid.
		all.add(Long.valueOf(uid));
		// Keeps the user's participant rows that are not on a composite task (fcompositetaskid 0)
		// and tasks marked for display ('1').
		StringBuilder sql = new StringBuilder(" FROM t_wf_task a INNER JOIN t_wf_participant c ON c.ftaskid = a.fid")
				.append(" LEFT JOIN t_wf_task_l b ON b.fid = a.fid AND b.flocaleid = ?")
				.append(" LEFT JOIN t_wf_participant_l cl ON cl.fid = c.fid AND cl.flocaleid = ?")
				.append(" WHERE c.fuserid = ? AND c.fcompositetaskid = 0 AND a.fisdisplay = '1'");
		if (participantType != null) {
			sql.append(" AND c.ftype = ?");
			// Added after the user id, so it lines up with the `?` written just above.
			all.add(participantType);
		}
		// a task meant for one client only is not listed on the other
		if (WfUtils.isNotEmpty(endType)) {
			sql.append(" AND (a.fendtype IS NULL OR a.fendtype <> ?)");
			// "pc" excludes tasks whose end type is "mobile". Any other non-empty value, such as
			// "mobile", excludes "pc". A null end type passes for both.
			all.add("pc".equals(endType) ? "mobile" : "pc");
		}
		// The bill filter's parameters come last, after the type and client parameters.
		return sql.append(billFilterSql(billType, entityNumber, filterSql, params, all)).toString();
	}

	// -- no-code processes --
	@Override
	public List<TaskEntity> findByTaskIds(List<Long> taskIds) {
		// Loads all tasks whose id is in the list with one "in" filter.
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) });
	}
}
