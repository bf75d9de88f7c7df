/*
 * Keeps event-engine data in one distributed sessionless cache region named "workflow": event
 * lists per trace, per job and per entity, daily counters for sending events straight to MQ,
 * sharing ids per database route key, and set-based lock entries. Most keys come from getWholeKey,
 * which puts the account id and ".bec." in front of the parts given; entity event keys use their
 * own ".evt.cacheEvent." form. The MQ counters only change while a send threshold is configured,
 * and ifCanSendEventMqDirectly compares today's sent count minus consumed count with that
 * threshold. Every member is static and shares one cache handle.
 */
package kd.bos.bec.engine.cache;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EvtCacheHelper {
    public static final String WORKFLOWDISTRICT = "workflow";
    private static DistributeSessionlessCache disCache = null;

    public static final String KEY_TRACE = "_trace";
    private static Log logger = LogFactory.getLog(EvtCacheHelper.class);

    /**
     * 3 * 24 * 60 * 60 = 259200 seconds, used as the timeout for entity event sets.
     */
    private static final int ThreeDays = 3 * 24 * 60 * 60;

    /**
     * The handle is created on the first call and then reused by every helper in this class.
     */
    private static DistributeSessionlessCache getDisCache() {
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache(WORKFLOWDISTRICT, new DistributeCacheHAPolicy());
        }
        return disCache;
    }

    public static String getAccountId() {
        return CacheKeyUtil.getAcctId();
    }

    /**
     * 根据参数key数组生成缓存key
     *
     * @param args
     * @return
     */
    public static String getWholeKey(String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(getAccountId()).append(".bec.");
        // The account-based prefix keeps one account's keys apart from another's; the args are
        // added after it, with "." passed to WfUtils.strAppend as the separator.
        return WfUtils.strAppend(sb.toString(), ".", args);
    }

    public static String[] getSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        return getDisCache().getSetValues(key);
    }

    public static void removeSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        getDisCache().remove(key);
    }

    /**
     * 设置trace对应的源事件列表，缓存10分钟
     *
     * @param traceId
     * @param sourceEvts
     */
    public static void setSourceEvtsByTrace(String traceId, String[] sourceEvts) {
        String key = getWholeKey(traceId);
        // The 10 * 60 = 600 second timeout is passed with the set, so a trace's source events
        // expire unless they are read and removed before then.
        getDisCache().addToSet(key, sourceEvts, 10 * 60);
    }

    /**
     * 根据源EventJob的id获取缓存里事件的列表
     *
     * @param jobId
     * @return
     */
    public static String[] getSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        return getDisCache().getSetValues(key);
    }

    /**
     * 根据源EventJob的id删除缓存里事件的列表
     *
     * @param jobId
     */
    public static void removeSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().remove(key);
    }

    /**
     * 设置源EventJob对应的事件列表
     *
     * @param jobId
     * @param sourceEvts
     */
    public static void setSourceEvtsByJob(Long jobId, String[] sourceEvts) {
        String key = getWholeKey(String.valueOf(jobId));
        // Unlike setSourceEvtsByTrace, no timeout is passed, so removing these entries is left to
        // removeSourceEvtsByJob or the cache's own policy.
        getDisCache().addToSet(key, sourceEvts);
    }

    /**
     * 根据实体获取bec事件缓存key，用于存储触发动态消息事件的实体信息
     * @param entityNumber
     * @return
     */
    public static String getCacheEventKey(String entityNumber) {
        StringBuilder sb = new StringBuilder();
        // This key takes the account id from RequestContext rather than CacheKeyUtil and uses
        // ".evt.cacheEvent." instead of ".bec.", so it sits outside getWholeKey's namespace; for
        // account "100" and entity "bd_material" it gives "100.evt.cacheEvent.bd_material".
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent").append('.').append(entityNumber);
        logger.info(String.format("getCacheEventKey %s", sb));
        return sb.toString();
    }

    /**
     * 删除动态消息事件指定的事件实体
     * @param keys
     */
    public static void removeCacheEvents(String[] keys){
        // A null or empty array returns without calling the cache at all.
        if(keys == null ||keys.length <= 0)
            return;
        getDisCache().remove(keys);
    }

    /**
     * 删除动态消息事件指定的事件实体
     * @param entityNumber
     */
    public static void removeCacheEvent(String entityNumber){
        logger.info(String.format("removeCacheEvent %s", entityNumber));
        getDisCache().remove(getCacheEventKey(entityNumber));
    }

    /**
     * 获取触发动态消息事件指的实体名称
     *
     * @param entityNumber
     * @return
     */
    public static String[] getCacheEvent(String entityNumber) {
        return getDisCache().getSetValues(getCacheEventKey(entityNumber));
    }

    /**
     * 缓存实体对应的事件编码，保留三天
     * @param entityNumber
     * @param eventNumbers
     */
    public static void addCacheEvent(String entityNumber, String[] eventNumbers) {
        // The comma-joined text is built only for the log line; eventNumbers must not be null,
        // because the loop reads it directly.
        StringBuilder sb = new StringBuilder();
        for(String en: eventNumbers)
            sb.append(en).append(',');
        logger.info(String.format("addCacheEvent %s , %s", entityNumber, sb));
        getDisCache().addToSet(getCacheEventKey(entityNumber), eventNumbers, ThreeDays);
    }

    /**
     * 已经发送事件的数量累加
     * @param amount
     */
    public static void incSentEventMqDirectlyDayAmount(int amount) {
        // When no threshold is configured, the count is not kept at all. The key includes today's
        // date as yyyyMMdd, so each calendar day has its own counter.
        String value = WfConfigurationUtil.getSendEvtMqThreshold();
        if(null != value) {
            getDisCache().incrBy(getWholeKey("sentEventMqDirectlyDayAmount", new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())), amount);
        }
    }

    /**
     * 已经发送了事件的量收到回执后，给消费事件的数量累加
     */
    public static void incSentEventMqDirectlyDayConsumeAmount(){
        String value = WfConfigurationUtil.getSendEvtMqThreshold();
        if(null != value) {
            // Adds one for each receipt, in the same daily yyyyMMdd key form as the sent counter.
            getDisCache().inc(getWholeKey("sentEventMqDirectlyDayConsumeAmount", new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
        }
    }

    /**
     * 是否可以发送事件到Mq
     * 如果没有配置值，一律可以发送
     *
     * @return
     */
    public static boolean ifCanSendEventMqDirectly() {
        try {
            String sendEvtMqThreshold = WfConfigurationUtil.getSendEvtMqThreshold();
            // Sending is allowed when there is no threshold or when either of today's counters is
            // missing.
            if (sendEvtMqThreshold == null) {
                return true;
            }
            String sentEventMqDirectlyDayAmount = (String)getDisCache().get(getWholeKey("sentEventMqDirectlyDayAmount", new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
            if (sentEventMqDirectlyDayAmount == null) {
                return true;
            }
            String sentEventMqDirectlyDayConsumeAmount = (String)getDisCache().get(getWholeKey("sentEventMqDirectlyDayConsumeAmount", new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
            if(sentEventMqDirectlyDayConsumeAmount == null){
                return true;
            }

            // The number of events still in flight is sent minus consumed. With threshold 1000,
            // sent 1500 and consumed 600, 900 < 1000 gives true; with consumed 400, 1100 gives
            // false.
            return (Long.parseLong(sentEventMqDirectlyDayAmount) - Long.parseLong(sentEventMqDirectlyDayConsumeAmount) < Long.parseLong(sendEvtMqThreshold));
        } catch (Exception e) {
            // Any failure, such as a cached value that is not a String or does not parse as a
            // long, is logged and treated as allowed, so the check never blocks sending.
            logger.info(String.format("校验阈值失败，错误信息: %s", WfUtils.getExceptionStacktrace(e)));
            return true;
        }
    }

    /**
     * 移除昨天发送事件到MQDirectly的计数
     */
    public static void removeSentEventMqDirectlyDayAmount() {
        String value = WfConfigurationUtil.getSendEvtMqThreshold();
        if(null != value) {
            // Yesterday is worked out from the default calendar and time zone. Both of yesterday's
            // counters are removed together, and today's keys are left alone.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
            String key1 = getWholeKey("sentEventMqDirectlyDayAmount", date);
            String key2 =  getWholeKey("sentEventMqDirectlyDayConsumeAmount", date);
            String[] keys = new String[]{key1, key2};
            getDisCache().remove(keys);
            logger.info(String.format("removeSentEventMqDirectlyDayAmount %1$s, %2$s", key1, key2));
        }
    }

    /***
     * 缓存sharingId
     * @param dbRouteKey
     * @param sharingId
     */
    public static void putSharingIdOfDbRouteKey(String dbRouteKey, String sharingId) {
        // The sharing id is kept for 24 * 3600 = 86400 seconds under the key part
        // "becSharingId-<dbRouteKey>".
        getDisCache().put(getWholeKey(String.format("becSharingId-%s", dbRouteKey)), sharingId, 24 * 3600);
    }

    /***
     * 缓存读取sharingId
     * @param dbRouteKey
     */
    public static String getSharingIdOfDbRouteKey(String dbRouteKey) {
        return (String)getDisCache().get(getWholeKey(String.format("becSharingId-%s", dbRouteKey)));
    }

    /**
     * 设置锁定缓存
     *
     * @param lockName
     * @param lockId
     * @param timeOutSeconds
     * @return
     */
    public static int putLockInc(String lockName, String lockId, int timeOutSeconds) {
        // The lock key combines lockName and lockId, and the set stores lockId itself; the int
        // from addToSet is returned to the caller unchanged.
        return getDisCache().addToSet(getWholeKey(lockName, lockId), new String[]{lockId}, timeOutSeconds);
    }

    public static void removeLockId(String lockName, String lockId) {
        // Only lockId is removed from the set; the key itself is not deleted here.
        getDisCache().removeSetValues(getWholeKey(lockName, lockId), new String[]{lockId});
    }
}
