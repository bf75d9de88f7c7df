/*
 * Adds FORGUNITID and FORGVIEWID columns to t_wf_jobrecord on each qualifying database instance of
 * the account. The loop in beforeExecuteSql skips routes that are null or carry a workflow route
 * key, calls addOrgFields for the rest, and records per-instance success or failure in a trace
 * string. Both ALTER statements run in one new transaction per instance.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.WfUtils;

/**
 * 作业增加组织相关字段
 *
 */
public class AddJobRecordOrgFieldsServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String FIELD_ORGUNITID = "FORGUNITID";
	/**
	 * The two new columns default to 0 (BIGINT) and a single space (VARCHAR(50)), both NOT NULL,
	 * so existing rows take those values.
	 */
	private static final String FIELD_ORGVIEWID = "FORGVIEWID";
	// 添加组织ID
	private static final String SQL1 = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s BIGINT DEFAULT 0 NOT NULL );",
			TABLE_NAME, FIELD_ORGUNITID, TABLE_NAME, FIELD_ORGUNITID);
	// 添加视图ID
	private static final String SQL2 = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(50) DEFAULT ' ' NOT NULL );",
			TABLE_NAME, FIELD_ORGVIEWID, TABLE_NAME, FIELD_ORGVIEWID);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Set<String> wfRouteKeys = getWorkflowRouteKeys();
		List<DBRouteInfo> dbRoutes = getAllDBRoutes();
		StringBuilder sb = new StringBuilder("start...");
		boolean success = true;
		for (DBRouteInfo routeInfo : dbRoutes) {

			String key = routeInfo.getInsid();
			List<String> routeKeys = routeInfo.getRouteKeys();
			try {
				DBRoute dbRoute = routeInfo.getDbRoute();
				if (dbRoute == null) {
					log.info("dbRoute is null!");
					continue;
				}
				// Instances whose lowercased route key is wftask, wfs or wf are left untouched by
				// this step.
				if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
					continue;
				}

				sb.append(key).append(routeKeys).append(" begin! ");
				addOrgFields(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				// Any exception from addOrgFields lands here; its stack trace goes into the trace
				// and the log, and the next instance is still processed.
				success = false;
				String err = WfUtils.getExceptionStacktrace(e);
				sb.append(key).append(routeKeys).append(" alter failed! ").append(err);
				log.info(String.format("%s alter failed! %s", routeKeys, err));
			}

		}

		sb.append("finish...");
		wrapResultMap(resultMap, success, "", "", sb.toString());
		return resultMap;
	}

	/**
	 * Adds the org unit and org view columns. Each statement is guarded, so
	 * it is safe to rerun after a partial success.
	 */
	protected void addOrgFields(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if (existTable) {
			// Both statements share this transaction. A failure in either marks it for rollback
			// and is rethrown to the loop, and end() runs in all cases.
			TXHandle h = TX.beginNew();
			try {
				DB.execute(dbRoute, SQL1);
				// SQL2 runs only if SQL1 did not throw.
				DB.execute(dbRoute, SQL2);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				h.end();
			}
		} else {
			log.info(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), TABLE_NAME));
		}
	}
}
