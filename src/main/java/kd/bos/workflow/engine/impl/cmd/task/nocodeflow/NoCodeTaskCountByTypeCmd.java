/*
 * Counts four kinds of no-code tasks for one user: tasks to do, tasks done, started items still
 * open and started instances that have ended. Each count runs its own parameterised `SELECT
 * count(1)` on the workflow route through `executeSql`. The results go into one map under fixed
 * keys. Every query is limited to the no-code process type.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * 零代码 统计任务数量
 *
 */
public class NoCodeTaskCountByTypeCmd implements Command<Map<String, Integer>>, Serializable{

	private static final long serialVersionUID = 5376675933931358412L;
	private static final String TODOCOUNT = "todoCount";//待办
	private static final String DONECOUNT = "doneCount";//已办
	private static final String MYTODOCOUNT = "myTodoCount";//我发起的待办
	private static final String MYDONECOUNT = "myDoneCount";//我发起的已办

	/**
	 * Stored as text, but each query parses it with `Long.valueOf`, so a non-numeric id throws
	 * `NumberFormatException`.
	 */
	private String userId;
	
	public NoCodeTaskCountByTypeCmd(String userId) {
		this.userId = userId;
	}
	
	@Override
	public Map<String, Integer> execute(CommandContext commandContext) {
		Map<String, Integer> countMap = new HashMap<>();
		countMap.put(TODOCOUNT, getNoCodeFlowTodoTaskCount());//待办
		countMap.put(DONECOUNT, getNoCodeFlowDoneTaskCount());//已办
		countMap.put(MYTODOCOUNT, getNoCodeFlowApplyTaskCount());//我发起的待办
		countMap.put(MYDONECOUNT, getNoCodeFlowApplyedTaskCount());//我发起的已办
		return countMap;
	}
	
	/**
	 * 获取零代码待办数量
	 */
	private Integer getNoCodeFlowTodoTaskCount() {
		// Counts visible, non-mobile tasks for which the user is a participant, using participant
		// rows that have a task id and no composite task.
		String sql = "select "
				+ " count(1) count "
				+ "from t_wf_task a "
				+ "INNER JOIN t_wf_participant b on a.fid=b.ftaskid "
				+ " where a.FISDISPLAY = ? and b.ftaskid>0 and b.fuserid = ? and b.fcompositetaskid = 0 "
				+ " AND a.fendtype != 'mobile' "
				+ "and a.fprocesstype = ? ";
		List<Object> params = new ArrayList<>();
		// The order follows the `?` markers: display flag, user id, process type.
		params.add("1");
		params.add(Long.valueOf(this.userId));
		params.add(ModelType.NoCodeFlow.name());
		return executeSql(sql, params.toArray(), "TodoTaskCount");
	}
	
	/**
	 * 获取零代码已办数量
	 */
	private Integer getNoCodeFlowDoneTaskCount() {
		// Counts finished, visible, non-mobile tasks in the no-code history task table that are
		// assigned to the user.
		String sql = "SELECT count(1) count from "
				+ TableNameConstant.getHiTaskInstTableName(SeparateStorageType.NOCODE.getKey())
				+ " a where a.FASSIGNEEID=? and a.FENDTIME is not null and a.FISDISPLAY = ? "
				+ " AND a.fendtype != 'mobile' "
				+ "and a.fprocesstype = ? ";
		List<Object> params = new ArrayList<>();
		params.add(Long.valueOf(this.userId));
		params.add("1");
		params.add(ModelType.NoCodeFlow.name());
		return executeSql(sql, params.toArray(), "doneTaskCount");
	}
	
	/**
	 * 获取零代码发起待办数量
	 */
	private Integer getNoCodeFlowApplyTaskCount() {
		// Counts executions the user created that have no parent execution (`FPARENTID` 0).
		String sql = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =? "
				+ "and a.fprocesstype = ? ";
		List<Object> params = new ArrayList<>();
		params.add(Long.valueOf(this.userId));
		params.add(ModelType.NoCodeFlow.name());
		return executeSql(sql, params.toArray(), "ApplyTaskCount");
	}
	
	/**
	 * 获取零代码发起已办数量
	 */
	private Integer getNoCodeFlowApplyedTaskCount() {
		// Counts instances the user created that have an end time, leaving out end type '20', the
		// same value the instance list in this package excludes.
		String sql = "SELECT count(1) count from "
				+ TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())
				+ " a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' "
				+ "and a.fprocesstype = ? ";
		List<Object> params = new ArrayList<>();
		params.add(Long.valueOf(this.userId));
		params.add(ModelType.NoCodeFlow.name());
		return executeSql(sql, params.toArray(), "TodoTaskCount");
	}
	
	/**
	 * Returns 0 when the query yields no row. Otherwise it returns the first row's `count`,
	 * narrowed from `long` to `int`.
	 */
	private Integer executeSql(String sql, Object[] params, String queryKey) {
		Long count = 0L;
		try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return count.intValue();
	}
	
}
