/*
 * Reads history tasks and builds the task centre's lists of handled, transferred and delegated
 * records. handledPage writes the column list and handledFrom writes FROM and WHERE, filling one
 * parameter list in placeholder order. The count methods reuse handledFrom under a count column,
 * so a count matches its page. isSingleTable chooses between reading the comment records alone or
 * joined to their history task, and both SQL methods ask it for the same choice. The
 * EntityQueryParams lists instead query wf_hicomment, filtered on userId or ownerId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity> implements HistoricTaskInstanceEntityManager {

	public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
		return HistoricTaskInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// The entity follows the current separate storage key, so the manager reads whichever
		// storage is current when it is called.
		return EntityNumberConstant.getHiTaskInstEntityNumber(SeparateStorageType.getCurrentKey());
	}

	@Override
	public List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date before, String orderBy, int size) {
		// Returns tasks of that entity created strictly before the date, at most size of them, in
		// the caller's order.
		return findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("createDate", "<", before) },
				getSelectFields(), orderBy, size);
	}

	// -- task centre lists --
	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql,
			List<Object> params, String orderBy) {
		// With no log type, the rows are the records the user made, matched on their user id.
		return handledPage(null, uid, billType, entityNumber, start, limit, filterSql, params, orderBy);
	}

	@Override
	public Long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		List<Object> all = new ArrayList<>();
		// handledFrom fills all, starting with the language, in the order of its placeholders.
		return queryCount("wf_hicomment.handledCount", "SELECT count(1) count" + handledFrom(null, uid, billType, entityNumber, filterSql, params, all), all);
	}

	@Override
	public Long getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		List<Object> all = new ArrayList<>();
		// The process type placeholder comes last, so its value is added only after handledFrom
		// has filled the list.
		String from = handledFrom(null, uid, billType, entityNumber, filterSql, params, all) + " AND a.fprocesstype = ?";
		all.add(ModelType.AuditFlow.name());
		return queryCount("wf_hicomment.handledUnionCount", "SELECT count(1) count" + from, all);
	}

	@Override
	public DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy) {
		// Transfers are matched on the handle log's owner, with no bill type or entity filter.
		return handledPage("transfer", uid, null, null, start, limit, filterSql, params, orderBy);
	}

	@Override
	public DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy) {
		// Delegations are matched on the record's owner id.
		return handledPage("delegate", uid, null, null, start, limit, filterSql, params, orderBy);
	}

	@Override
	public DynamicObjectCollection getHandledTasks(EntityQueryParams query) {
		// Returns the records the user made, newest first by record time.
		return queryPage("wf_hicomment", query, "time desc", new QFilter("userId", "=", query.getUserId()));
	}

	@Override
	public Long getHandledTaskCount(EntityQueryParams query) {
		return queryCount("wf_hicomment", query, new QFilter("userId", "=", query.getUserId()));
	}

	@Override
	public DynamicObjectCollection getDelegateTasks(EntityQueryParams query) {
		return queryPage("wf_hicomment", query, "time desc", new QFilter("ownerId", "=", query.getUserId()));
	}

	@Override
	public Long getDelegateTaskCount(EntityQueryParams query) {
		return queryCount("wf_hicomment", query, new QFilter("ownerId", "=", query.getUserId()));
	}

	private static boolean isSingleTable() {
		// Both configuration flags must be true; otherwise the records are read joined to their
		// history task.
		return WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete();
	}

	/**
	 * The handling records (or, for a log type, the transfers or delegations) as rows: the task's
	 * fields from the history task, or from the record itself when it is read alone.
	 */
	private DynamicObjectCollection handledPage(String logType, String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, List<Object> params, String orderBy) {
		boolean single = isSingleTable();
		// When the records are read alone, the record table is a; when joined, the record is d and
		// the task is a, so record columns take this alias.
		String recordAlias = single ? "a" : "d";
		String task = single ? "wf_hicomment" : "wf_hitaskinst";
		// A transfer's create date is the handle log's, taken from e.
		String createDate = "transfer".equals(logType) ? "e.fcreatedate" : recordAlias + ".fcreatedate";
		// TOP reads every row up to the page's end, so start 20 and limit 10 read 30 rows. The id
		// is the task id in both layouts. The trustee column exists only with a log type, because
		// e is joined only then.
		StringBuilder sql = new StringBuilder("SELECT TOP ").append(start + limit).append(' ').append(single ? "a.ftaskid" : "a.fid")
				.append(" id, a.fbillno billno, a.fentitynumber entitynumber, a.fprocinstid processinstanceid, ")
				.append(WfMultiLangUtils.getGeneralLangSQL(task, "a", "b", "fsubject", "subject", "subject")).append(", ")
				.append(WfMultiLangUtils.getGeneralLangSQL(task, "a", "b", "fentityname", "entityname", "entityName")).append(", ")
				.append(single ? WfMultiLangUtils.getGeneralLangSQL(task, "a", "b", "factivityname", "name", "activityName")
						: WfMultiLangUtils.getGeneralLangSQL(task, "a", "b", "fname", "name", "name"))
				.append(String.format(", %1$s.fhandlestate handlestate, %1$s.ftype type, %1$s.fresultnumber resultnumber, ", recordAlias))
				.append(String.format("%1$s.fexecutiontype executiontype, %1$s.ftime endtime, %1$s.fstartname startname, ", recordAlias))
				.append(String.format("%1$s.fsendername sendername, %1$s.fassignee assignee, ", recordAlias)).append(createDate).append(" createdate")
				.append(logType == null ? "" : ", e.fassignee trustee");
		List<Object> all = new ArrayList<>();
		sql.append(handledFrom(logType, uid, billType, entityNumber, filterSql, params, all));
		// The caller's order comes first and record time descending breaks ties. When joined,
		// orderBy "a.fbillno" gives "ORDER BY a.fbillno, d.ftime DESC".
		sql.append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ", ").append(recordAlias).append(".ftime DESC");
		return queryPage("wf_hicomment.handled", sql.toString(), all, start, limit);
	}

	/** FROM and WHERE of the handled rows; the parameters go to all in their order. */
	private static String handledFrom(String logType, String uid, String billType, String entityNumber, String filterSql, List<Object> params,
			List<Object> all) {
		boolean single = isSingleTable();
		String recordAlias = single ? "a" : "d";
		String lang = RequestContext.get().getLang().toString();
		// The first placeholder is the locale for b, the texts of the task or record.
		all.add(lang);
		StringBuilder sql = new StringBuilder(single ? " FROM t_wf_hicomment a LEFT JOIN t_wf_hicomment_l b ON b.fid = a.fid AND b.flocaleid = ?"
				: " FROM t_wf_hicomment d INNER JOIN t_wf_hitaskinst a ON a.fid = d.ftaskid LEFT JOIN t_wf_hitaskinst_l b ON b.fid = a.fid"
						+ " AND b.flocaleid = ? LEFT JOIN t_wf_hicomment_l dl ON dl.fid = d.fid AND dl.flocaleid = ?");
		// The joined SQL has a second locale placeholder, for dl.
		if (!single) {
			all.add(lang);
		}
		// A transfer uses an INNER JOIN, so only records with a matching log appear; a
		// delegation's LEFT JOIN keeps records without one. The log must belong to the same task,
		// its assignee must be the record's user, and its type must be the log type.
		if (logType != null) {
			// a transfer is made by the user; a delegation names the delegate who made the record
			sql.append("transfer".equals(logType) ? " INNER JOIN" : " LEFT JOIN").append(" t_wf_taskhandlelog e ON e.ftaskid = ").append(recordAlias)
					.append(".ftaskid AND e.fassigneeid = ").append(recordAlias).append(".fuserid AND e.ftype = ?");
			all.add(logType);
		}
		// The user is matched on the log's owner for transfers, on the record's owner for
		// delegations, and on the record's user otherwise. Joined rows also need a displayed task.
		sql.append(" WHERE ").append("transfer".equals(logType) ? "e.fownerid" : recordAlias + ("delegate".equals(logType) ? ".fownerid" : ".fuserid"))
				.append(" = ?").append(single ? "" : " AND a.fisdisplay = '1'");
		// uid must be numeric text, or Long.valueOf throws NumberFormatException, null included.
		all.add(Long.valueOf(uid));
		// Bill filters are appended last, and their parameters follow uid.
		return sql.append(billFilterSql(billType, entityNumber, filterSql, params, all)).toString();
	}
}
