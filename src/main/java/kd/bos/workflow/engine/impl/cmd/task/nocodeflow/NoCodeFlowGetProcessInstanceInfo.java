/*
 * Lists the process instances of one no-code process code, page by page, with display fields
 * filled in for each instance. It first resolves the code to definition ids and names. It then
 * reads the no-code history instance table, left-joined to its language table for the request
 * locale, and keeps only the top start+limit rows, newest first. `ORM` keeps just the requested
 * page of those rows. `handleData` then fills the placeholder columns: duration, starter avatar,
 * process name and end flag, plus current tasks and assignee for running instances.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * 零代码 根据流程编码查询实例信息
 *
 */
public class NoCodeFlowGetProcessInstanceInfo implements Command<DynamicObjectCollection> {

	/**
	 * Zero-based row offset of the page; together with `limit` it sets how many rows the SQL
	 * fetches.
	 */
	private int start;
	private int limit;
	private String processCode;

	/**
	 * The `Integer` arguments are unboxed into `int` fields, so both must be non-null.
	 */
	public NoCodeFlowGetProcessInstanceInfo(Integer start, Integer limit, String processCode) {
		this.start = start;
		this.limit = limit;
		this.processCode = processCode;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		//查询流程编码对应的流程定义id及名称
		Map<Long, String> processDefinitionMap = NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode(processCode);
		// Callers get `null`, not an empty collection, when the code has no definitions.
		if (processDefinitionMap.isEmpty()) {
			return null;
		}

		String mainAlias = "a";
		String langAlias = "b";

		String entityNumber = EntityNumberConstant.getHiProcInstEntityNumber(SeparateStorageType.NOCODE.getKey());
		//拼装where条件
		String whereRemain = " a.fprocdefid in (?) ";
		List<Long> processDefinitionIds = processDefinitionMap.keySet().stream().collect(Collectors.toList());
		// Swaps the single `?` for a placeholder list sized to the id count. This is done before
		// the locale, end-type and process-type markers are added, so those markers stay single.
		whereRemain = whereRemain.replaceAll("\\?", WfUtils.getQuestionMarkList(processDefinitionIds.size()));
		String startNameSql = WfMultiLangUtils.getGeneralLangSQL(entityNumber, mainAlias, langAlias,
				"fstartname", "startUserName", "startname");
		String entityNameSql = WfMultiLangUtils.getGeneralLangSQL(entityNumber, mainAlias, langAlias,
				"fentrabillname", "entityName", "entrabillname");

		// `top` covers everything up to the end of the page because rows are counted from the
		// first match. For example, start 20 and limit 10 fetch 30 rows, and rows 20 to 29 are
		// kept. The `''` columns only reserve fields that `handleData` fills.
		String strSql = "SELECT top " + (start+limit) + " a.fid procInstId, a.fprocdefid procDefId,\r\n" +
				"	a.fentitynumber entityNumber,\t\r\n" +
				"	a.fbusinesskey businessKey,\t\r\n" +
				"	a.fcreatedate createDate,\t\r\n" +
				"	a.fendtype endType,\r\n" +
				"    a.fdeletereason errorMessage,\r\n" +
				"	a.fstartuserid startUserId,\t\r\n" +
				"	'' startUserAvatar,\t\r\n" +
				"	'' processName,\t\r\n" +
				"	'' activityId,\t\r\n" +
				"	'' activityName,\t\r\n" +
				"	'' category,\t\r\n" +
				"	'' isEnd,\r\n" +
				"	'' presentassignee,\r\n" +
				"	a.fendtime endTime,\r\n" +
				"	a.fbillno billNo,\r\n" +
				"	'' handletime," + entityNameSql + "," + startNameSql + " from "
				+ TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey()) + " a "
				+ "LEFT JOIN " + TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey()) + "_l b ON a.FID = b.FID "
				+ " AND b.FLOCALEID = ?"
				+ " WHERE " + whereRemain + " AND a.fendtype <> ? "
				+ " AND a.fprocesstype = ? order by a.fcreatedate desc; ";

		// The order must follow the `?` markers in the SQL: locale in the join, then definition
		// ids, then end type, then process type.
		List<Object> params = new ArrayList<>();
		params.add(RequestContext.get().getLang().toString());
		params.addAll(processDefinitionIds);
		params.add("20");
		params.add(ModelType.NoCodeFlow.name());
		DynamicObjectCollection ret = null;
		try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("NoCodeFlowGetProcessInstanceInfo"), DBRoute.workflow, strSql,
				params.toArray())) {
			// Applies the page slice to the rows already limited by `top`.
			ret = ORM.create().toPlainDynamicObjectCollection(ds, this.start, limit);
			handleData(ret, processDefinitionMap);
		}
		return ret;
	}

	/**
	 * Enriches each row in place, using one batched lookup for assignees and one for users instead
	 * of a query per row.
	 */
	private void handleData(DynamicObjectCollection ret, Map<Long, String> processDefinitionMap) {
		// Ids are gathered in a first pass so the two batch lookups below see every row.
		Set<Long> userIds = new HashSet<>(ret.size());
		Set<Long> procInstIds = new HashSet<>(ret.size());
		for (DynamicObject dyObject : ret) {
			userIds.add(dyObject.getLong("startUserId"));
			procInstIds.add(dyObject.getLong("procInstId"));
		}
		Map<Long, String> assignMap = ProcessAssistantUtil.getPresentAssignee(procInstIds);
		// With no user ids the user query is skipped and an empty map is used.
		Map<String, UserInfo> userInfoMap = userIds.isEmpty() ? new HashMap<>(ret.size())
				: ProcessAssistantUtil.queryUserInfos(userIds);
		for (DynamicObject dyObject : ret) {
			Date date = dyObject.getDate("createdate");
			Date endDate = dyObject.getDate("endTime");
			// The duration is end minus creation, or now minus creation while the instance is
			// running. For example, created 10:00 and ended 10:30 gives 1,800,000 ms to format.
			if(date != null){
				long totalDuration;
				if (endDate != null) {
					totalDuration = endDate.getTime() - date.getTime();
				} else {
					totalDuration = WfUtils.now().getTime() - date.getTime();
				}
				dyObject.set("handletime", WfUtils.formatTime(totalDuration));
			}

			//头像处理
			Long startUserId = dyObject.getLong("startUserId");
			if (WfUtils.isNotEmpty(startUserId)) {
				// The user map is keyed by the id as a string, hence `toString`.
				UserInfo userInfo = userInfoMap.get(startUserId.toString());
				dyObject.set("startUserAvatar", (userInfo != null ? userInfo.getImgUrl() : ""));
			}
			//流程名称
			dyObject.set("processName", processDefinitionMap.get(dyObject.getLong("procDefId")));
			//判断流程实例是否结束
			if (WfUtils.isEmptyString(dyObject.get("endTime"))) {
				// Only running instances get task info and an assignee, and task info costs one
				// extra query per running row. Ended rows keep `''` in those fields.
				dyObject.set("isEnd", Boolean.FALSE);
				//拼装环节名称,环节id,环节类型
				packageActivityInfo(dyObject);
				// When no assignee map comes back, `presentassignee` stays `''`.
				if (WfUtils.isNotEmptyForMap(assignMap)) {
					dyObject.set("presentassignee", assignMap.get(dyObject.getLong("procInstId")));//赋值当前负责人
				}
			} else {
				dyObject.set("isEnd", Boolean.TRUE);
			}
		}
	}

	/**
	 * Reads the visible, non-mobile, no-code tasks of one instance, newest first. Their keys,
	 * names and categories become comma-joined lists whose positions line up across the three
	 * fields.
	 */
	private void packageActivityInfo(DynamicObject dyObject) {
		//组装查询条件
		QFilter q1 = new QFilter("processInstanceId", "=", dyObject.getLong("procInstId"));
		QFilter q2 = new QFilter("display", "=", Boolean.TRUE);
		QFilter q3 = new QFilter("endType", "!=", "mobile");
		QFilter q4 = new QFilter("processtype", "=", ModelType.NoCodeFlow.name());

		//查询task,获得环节id,环节名称,环节类型
		try (DataSet ds = QueryServiceHelper.queryDataSet(WfUtils.createAlgoKey("NoCodeFlowGetProcessInstanceInfo"), "wf_task",
				"id,taskdefinitionkey,name,category", new QFilter[] { q1, q2, q3, q4 }, "createdate desc")) {
			// With no tasks, the three fields keep their `''` placeholders.
			if (ds.isEmpty()) {
				return;
			}
			StringBuilder activityIdSb = new StringBuilder();
			StringBuilder activityNameSb = new StringBuilder();
			StringBuilder categorySb = new StringBuilder();
			for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				// Each value is followed by a comma, and `removeCommas` drops the last one.
				activityIdSb.append(row.getString("taskdefinitionkey")).append(",");
				activityNameSb.append(row.getString("name")).append(",");
				categorySb.append(row.getString("category")).append(",");
			}
			//去掉末尾的逗号
			dyObject.set("activityId", removeCommas(activityIdSb));
			dyObject.set("activityName", removeCommas(activityNameSb));
			dyObject.set("category", removeCommas(categorySb));
		}
	}

	private String removeCommas(StringBuilder sb) {
		String result = "";
		if (WfUtils.isNotEmptyString(sb)) {
			result = sb.toString();
			// Cuts the final character, so "a,b," becomes "a,b".
			result = result.length() == 0 ? "" : result.substring(0,result.length()-1);
		}
		return result;
	}

}
