/*
 * Adds composite indexes on (FLOCKEXPTIME, FSTATE) to both t_evt_jobrecord and t_wf_jobrecord on
 * each qualifying database instance. For every route that is not skipped, the event table is
 * handled before the workflow table. Each side checks that its table exists, checks the index with
 * DB.exitsIndex, and then runs the guarded CREATE INDEX in its own transaction. A failure on one
 * instance is captured in the trace and flags the result unsuccessful, while the loop continues
 * with the other instances.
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
 * 业务流程作业表、事件作业表添加锁过期时间和状态索引
 *
 */
public class AddJobRecordLockTimeIndexServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String IDX_EVT_JOBRECORD_LOCKSTATE = "IDX_EVT_JOBRECORD_LOCKSTATE";
	private static final String IDX_WF_JOBRECORD_LOCKSTATE = "IDX_WF_JOBRECORD_LOCKSTATE";
	/**
	 * Holds two column names, so each generated index covers both columns in this order.
	 */
	private static final String LOCKTIME = "FLOCKEXPTIME,FSTATE";
	private static final String EVTJOBRECORD = "t_evt_jobrecord";
	/**
	 * Same table name as the parent's TABLE_NAME.
	 */
	private static final String WFJOBRECORD = "t_wf_jobrecord";

	private static final String SQLEVT = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
			IDX_EVT_JOBRECORD_LOCKSTATE, IDX_EVT_JOBRECORD_LOCKSTATE, EVTJOBRECORD, LOCKTIME);

	private static final String SQLWF = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
			IDX_WF_JOBRECORD_LOCKSTATE, IDX_WF_JOBRECORD_LOCKSTATE, WFJOBRECORD, LOCKTIME);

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
				// If the event index step throws, the workflow index step is not attempted for
				// this instance. An event index already created stays, because it ran in its own
				// committed transaction.
				addEvtIndex(routeInfo);
				addWfIndex(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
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

	protected void addEvtIndex(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, EVTJOBRECORD);
		if (existTable) {
			// An existing index is logged instead of having its SQL run; the SQL also keeps its
			// own name guard.
			boolean existIndex = DB.exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_LOCKSTATE);
			if (!existIndex) {
				// This transaction is separate from the one for the workflow index, so the two
				// commit independently.
				TXHandle h = TX.beginNew();
				try {
					DB.execute(dbRoute, SQLEVT);
				} catch (Exception e) {
					h.markRollback();
					throw e;
				} finally {
					h.end();
				}
			} else {
				log.info(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(),
						routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_LOCKSTATE));
			}
		} else {
			log.info(String.format("%1$s %2$s 库中不存在 %3$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(),
					EVTJOBRECORD));
		}
	}

	/**
	 * Mirrors addEvtIndex for t_wf_jobrecord using SQLWF; a change to one method usually needs the
	 * same change in the other.
	 */
	protected void addWfIndex(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, WFJOBRECORD);
		if (existTable) {
			boolean existIndex = DB.exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_LOCKSTATE);
			if (!existIndex) {
				TXHandle h = TX.beginNew();
				try {
					DB.execute(dbRoute, SQLWF);
				} catch (Exception e) {
					h.markRollback();
					throw e;
				} finally {
					h.end();
				}
			} else {
				log.info(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(),
						routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_LOCKSTATE));
			}
		} else {
			log.info(String.format("%1$s %2$s 库中不存在 %3$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(),
					WFJOBRECORD));
		}
	}

}
