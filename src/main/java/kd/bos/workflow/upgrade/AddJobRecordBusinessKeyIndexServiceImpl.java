/*
 * Creates index IDX_WF_JOBREC_BUSKEY on t_wf_jobrecord(FBUSINESSKEY) across the account's database
 * instances. The parent class groups routes per physical instance. Instances with no route or with
 * a workflow route key are skipped, and the rest run the statement in a fresh transaction when the
 * table exists. Per-instance errors are caught so other instances still run, and the result map
 * returns the trace and an overall success flag.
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
 * 作业表添加业务键索引
 *
 */
public class AddJobRecordBusinessKeyIndexServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String IDX_WF_JOBREC_BUSKEY = "IDX_WF_JOBREC_BUSKEY";

	private static final String FBUSINESSKEY = "FBUSINESSKEY";

	/**
	 * The KSQL_INDEXES guard matches the index by name only, so an index with this name on any
	 * table makes the statement a no-op.
	 */
	private static final String SQL = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
			IDX_WF_JOBREC_BUSKEY, IDX_WF_JOBREC_BUSKEY, TABLE_NAME, FBUSINESSKEY);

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
				// The comparison uses the lowercased key. For example, a route key "WF" matches
				// "wf" and the instance is skipped.
				if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
					continue;
				}

				sb.append(key).append(routeKeys).append(" begin! ");
				addBusinessKeyIndex(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				// success stays false once any instance fails, even if later instances succeed.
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
	 * Creates the business-key index. It does nothing beyond logging when
	 * t_wf_jobrecord is absent.
	 */
	protected void addBusinessKeyIndex(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if (existTable) {
			// If the statement fails, the new transaction is marked for rollback and the exception
			// goes up to the loop's catch; end() always runs.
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
