/*
 * Describes one physical database instance: its id, its database type, the route that reaches it,
 * and the route keys that land on it. Callers fill the key list through getRouteKeys, which hands
 * out the list itself.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * 一个物理数据库实例：实例标识、数据库类型、访问它的路由，以及落在它上面的路由键
 */
public class DBRouteInfo {

	private final String insid;
	private final String dbType;
	private final DBRoute dbRoute;
	private final List<String> routeKeys = new ArrayList<>();

	public DBRouteInfo(String insid, String dbType, DBRoute dbRoute) {
		this.insid = insid;
		this.dbType = dbType;
		this.dbRoute = dbRoute;
	}

	public String getInsid() {
		return insid;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public List<String> getRouteKeys() {
		return routeKeys;
	}
}
