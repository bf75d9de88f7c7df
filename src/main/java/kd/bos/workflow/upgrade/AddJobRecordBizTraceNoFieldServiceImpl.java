/*
 * Adds the FBIZTRACENO column to t_wf_jobrecord on each qualifying database instance of the
 * account. beforeExecuteSql walks the grouped routes and skips those with no route or with a
 * workflow route key. For the rest it runs the guarded ALTER in its own transaction. A failure on
 * one instance is recorded and the loop moves on, and errorInfo returns a start/begin/end/finish
 * trace.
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

public class AddJobRecordBizTraceNoFieldServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String FIELD_BIZTRACENO = "FBIZTRACENO";

	/**
	 * KSQL statement that adds a VARCHAR(255) NOT NULL column defaulting to a single space. It
	 * does so only when KSQL_USERCOLUMNS shows the column is absent.
	 */
	private static final String SQL = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(255) DEFAULT ' ' NOT NULL );",
			TABLE_NAME, FIELD_BIZTRACENO, TABLE_NAME, FIELD_BIZTRACENO);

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
				if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
					continue;
				}

				sb.append(key).append(routeKeys).append(" begin! ");
				addBizTraceNoField(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				// One failing instance marks the whole result unsuccessful but does not stop the
				// remaining instances.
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

	protected void addBizTraceNoField(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if (existTable) {
			// Each instance gets a new transaction. On error it is marked for rollback and the
			// exception is rethrown to the loop; end() runs either way.
			TXHandle h = TX.beginNew();
			try {
				DB.execute(dbRoute, SQL);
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
