/*
 * Keeps the engine's short-lived coordination state in the shared distributed cache region: sets
 * of database route keys, business keys, address pks and job ids; markers for jobs being executed
 * and expiry messages already sent; and cached lookups such as an entity's application id and
 * node-template JSON. Every key is built by getWholeKey from the account id, a category name and
 * further parts, so each category and each account gets its own entry. Set entries go through the
 * cache's set operations, single values through get, put with a timeout in seconds, and remove.
 * One cache client, made on first use, is shared by every method.
 */
package kd.bos.workflow.engine.impl.cache;

import java.util.Arrays;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.WfUtils;

/**
 * The engine's entries in the shared "workflow" cache region; keys carry the account so tenants
 * don't collide.
 */
public class WfCacheHelper {
	/**
	 * Region name passed to the cache factory when the client is made.
	 */
	public static final String WORKFLOWDISTRICT = "workflow";
	/** 正在执行的job状态的缓存时间（秒） */
	private static final int EXECUTINGJOB_TIMEOUT = 30 * 60;
	/**
	 * 24 * 3600 = 86400 seconds, the timeout used for entries kept for one day.
	 */
	private static final int ONEDAY = 24 * 3600;
	/**
	 * Shared by every method once made; volatile so a client set by one thread is seen by others.
	 */
	private static volatile DistributeSessionlessCache disCache;

	private WfCacheHelper() {
	}

	/**
	 * The first call asks the common cache factory for the region's client with a default
	 * high-availability policy; later calls return that same client.
	 */
	private static DistributeSessionlessCache getDisCache() {
		if (disCache == null) {
			disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT,
					new DistributeCacheHAPolicy());
		}
		return disCache;
	}

	/**
	 * The prefix is the current account id followed by ".wf."; WfUtils.strAppend then adds the
	 * parts with "." as separator, so every key is scoped to the account.
	 */
	private static String getWholeKey(String... args) {
		return WfUtils.strAppend(CacheKeyUtil.getAcctId() + ".wf.", ".", args);
	}

	/**
	 * Loads the whole set and scans it in order; a match needs exact string equality.
	 */
	private static boolean setContains(String key, String value) {
		return Arrays.asList(getDisCache().getSetValues(key)).contains(value);
	}

	// -- 业务事件job所在的库 --
	public static boolean existEvtJobRecordTable(String routeKey) {
		return setContains(getWholeKey("eventJobSource"), routeKey);
	}

	public static void putEventJobSourceOfDbRouteKey(String routeKey) {
		getDisCache().addToSet(getWholeKey("eventJobSource"), new String[] { routeKey });
	}

	public static void removeSingleEventJobSourceOfDBRouteKey(String routeKey) {
		getDisCache().removeSetValues(getWholeKey("eventJobSource"), new String[] { routeKey });
	}

	public static String[] getEventJobSourceOfDBRouteKey() {
		return getDisCache().getSetValues(getWholeKey("eventJobSource"));
	}

	// -- 正在执行的job --
	public static boolean isCurrentExecuting(Long jobId, String businessKey) {
		// Only the entry's presence counts, not its stored value, so this stays true until
		// removeCurrentExecuteJobState or until EXECUTINGJOB_TIMEOUT runs out.
		return getDisCache().get(getWholeKey("executingJob", String.valueOf(jobId))) != null;
	}

	public static void putCurrentExecuteJobState(Long jobId, String businessKey, String entityNumber) {
		// The entity number is stored as text only to make the entry non-null; the 30 * 60 = 1800
		// second timeout clears the marker even if no removal ever runs.
		getDisCache().put(getWholeKey("executingJob", String.valueOf(jobId)), String.valueOf(entityNumber), EXECUTINGJOB_TIMEOUT);
	}

	public static void removeCurrentExecuteJobState(Long jobId, String businessKey) {
		getDisCache().remove(getWholeKey("executingJob", String.valueOf(jobId)));
	}

	// -- 实体上正在运行流程的单据 --
	public static void putExecutingBusinesskeysByEntityNumber(String businessKey, String entityNumber) {
		// Added with the one-day timeout, unlike the event-job source set above, which is written
		// without one.
		getDisCache().addToSet(getWholeKey("executingBusinesskeys", entityNumber), new String[] { businessKey }, ONEDAY);
	}

	public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber) {
		return getDisCache().getSetValues(getWholeKey("executingBusinesskeys", entityNumber));
	}

	public static void removeExecutingJobGYEntityOfCurrentBusiness(String businessKey, String entityNumber) {
		getDisCache().removeSetValues(getWholeKey("executingBusinesskeys", entityNumber), new String[] { businessKey });
	}

	// -- 正在寻址的单据 --
	public static boolean existAddressPk(String entityNumber, String pk) {
		return setContains(getWholeKey("addressPks", entityNumber), pk);
	}

	public static void removeAddressPks(String entityNumber, String businessKey) {
		// Single-key form of the batch removal below.
		removeAddressPksBatch(entityNumber, new String[] { businessKey });
	}

	public static void removeAddressPksBatch(String entityNumber, String[] pks) {
		getDisCache().removeSetValues(getWholeKey("addressPks", entityNumber), pks);
	}

	// -- 正在启动流程的单据 --
	public static boolean existCurrentStartProcessBusinessKey(String entityNumber, String pk) {
		return setContains(getWholeKey("startProcessBusinessKeys", entityNumber), pk);
	}

	public static void removeCurrentStartProcessBusinessKey(String entityNumber, String businessKey) {
		getDisCache().removeSetValues(getWholeKey("startProcessBusinessKeys", entityNumber), new String[] { businessKey });
	}

	// -- 撤回时需要删除的job --
	public static void putWithdrawTimerOrDeadJobRootId(String entityNumber, String[] jobIds) {
		getDisCache().addToSet(getWholeKey("withdrawTimerOrDeadJobRootIds", entityNumber), jobIds, ONEDAY);
	}

	public static void putWithdrawDeleteBizJobs(String entityNumber, String[] jobIds) {
		getDisCache().addToSet(getWholeKey("withdrawDeleteBizJobs", entityNumber), jobIds, ONEDAY);
	}

	// -- 串行执行的job --
	public static void putSerialJobIds(String lockKey, Long jobId) {
		// Ids are stored as decimal strings; getNextSerialJob parses them back with Long.valueOf.
		getDisCache().addToSet(getWholeKey("serialJobs", lockKey), new String[] { String.valueOf(jobId) });
	}

	/** 取出并移除等待串行执行的最早的job，没有时为null */
	public static Long getNextSerialJob(String lockKey) {
		String key = getWholeKey("serialJobs", lockKey);
		// Compares as longs, not as text: for the set {"15", "9", "120"} it picks "9", where a
		// text comparison would pick "120". An empty set gives null.
		String next = Arrays.stream(getDisCache().getSetValues(key)).min((a, b) -> Long.valueOf(a).compareTo(Long.valueOf(b))).orElse(null);
		if (next == null) {
			return null;
		}
		// Reading the minimum and removing it are two separate cache calls.
		getDisCache().removeSetValues(key, new String[] { next });
		return Long.valueOf(next);
	}

	// -- 实体所属的应用 --
	/** 实体所属应用的id（缓存一天），实体不存在时为null */
	public static String getAppIdByEntityNumber(String entityNumber) {
		String key = getWholeKey("appIdOfEntity", entityNumber);
		String appId = (String) getDisCache().get(key);
		if (appId == null) {
			// On a cache miss the entity's bizappid is queried by entity number from
			// bos_entityobject.
			DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid",
					new QFilter[] { new QFilter("number", "=", entityNumber) });
			if (entity == null) {
				// A missing entity is not cached, so each later call for it queries again.
				return null;
			}
			// Stored as the decimal text of the id, for one day.
			appId = String.valueOf(entity.getLong("bizappid"));
			getDisCache().put(key, appId, ONEDAY);
		}
		return appId;
	}

	// -- 节点类型的扩展节点模板（JSON） --
	public static String getNodeTemplateExpendData(String stencilType) {
		return (String) getDisCache().get(getWholeKey("nodeTemplateExpendData", stencilType));
	}

	public static void putNodeTemplateExpendData(String stencilType, List<NodeTemplate> nodeTemplates) {
		// Serialized to JSON once here; getNodeTemplateExpendData hands back that raw JSON string.
		getDisCache().put(getWholeKey("nodeTemplateExpendData", stencilType), SerializationUtils.toJsonString(nodeTemplates), ONEDAY);
	}

	public static void removeNodeTemplateExpendData(String stencilType) {
		getDisCache().remove(getWholeKey("nodeTemplateExpendData", stencilType));
	}

	// -- 已发送过期提醒的任务（云之家会签按父任务） --
	public static boolean getSendExpireMessage(String parentTaskId) {
		return getDisCache().get(getWholeKey("sendExpireMessage", parentTaskId)) != null;
	}

	public static void putSendExpireMessage(String parentTaskId) {
		// "true" is only a marker; getSendExpireMessage checks for a non-null value, for one day.
		getDisCache().put(getWholeKey("sendExpireMessage", parentTaskId), "true", ONEDAY);
	}
}
