/*
 * Base for upgrade steps that change job record tables on every database instance of the current
 * account. Subclasses do their work in beforeExecuteSql, while afterExecuteSql always reports
 * success. getAllDBRoutes groups the account's route keys by physical instance so each instance is
 * visited once. isExistTable lets subclasses skip instances that lack the target table. Results go
 * back as a map with the keys success, log, el and errorInfo.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程引擎升级的消息所在的库的抽象功能父类
 *
 */
public abstract class AbstractJobRecordUpgradeService implements IUpgradeService {

	protected Log log = LogFactory.getLog(this.getClass());
	/**
	 * Default target table for subclasses; some subclasses also work on other tables.
	 */
	protected static final String TABLE_NAME = "t_wf_jobrecord";

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		wrapResultMap(resultMap, true, "", "", "success");
		return resultMap;
	}

	/**
	 * 封装升级的返回信息
	 */
	protected Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el,
			String errorInfo) {
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		resultMap.put("errorInfo", errorInfo);
		return resultMap;
	}

	/**
	 * 流程引擎操作库集合
	 */
	protected Set<String> getWorkflowRouteKeys() {
		// The keys are lowercase because subclasses compare them with a lowercased route key and
		// skip any instance that matches. Each call builds a new set.
		Set<String> wfRouteKeys = new HashSet<>();
		wfRouteKeys.add("wftask");
		wfRouteKeys.add("wfs");
		wfRouteKeys.add("wf");
		return wfRouteKeys;
	}

	/**
	 * 获取所有的数据库实例
	 */
	protected List<DBRouteInfo> getAllDBRoutes() {
		List<DBRouteInfo> dbRoutes = new ArrayList<>();
		Map<String, DBRouteInfo> routeMap = new HashMap<>();
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		List<DBInstance> dbs = account.getDBInstanceList();
		DBRouteInfo routeInfo = null;
		for (DBInstance dbInstance : dbs) {
			String routeKey = dbInstance.getRouteKey();
			// The instance id joins db type, ip, port, instance and user with dots. Two route keys
			// on the same server and user produce the same id and share one DBRouteInfo.
			String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(),
					dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());
			routeInfo = routeMap.get(insid);
			if (routeInfo == null) {
				// The DBRoute is built from the first route key seen for an instance; later keys
				// are only appended to its route key list. The list order follows first
				// appearance.
				routeInfo = new DBRouteInfo(insid, dbInstance.getDbtype(), new DBRoute(routeKey));
				routeMap.put(insid, routeInfo);
				dbRoutes.add(routeInfo);
			}
			routeInfo.getRouteKeys().add(routeKey);
		}
		return dbRoutes;
	}

	/**
	 * 是否存在表
	 */
	protected boolean isExistTable(DBRoute dbRoute, String tableName) {
		boolean existTable = false;
		// A failure in the existence check is logged and treated as "table absent", so the caller
		// skips that instance instead of failing.
		try {
			existTable = DB.exitsTable(dbRoute, tableName);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return existTable;
	}
}
