/*
 * Collects expired event jobs from the event-source databases and from the workflow database. The
 * workflow database's sharing id is registered first. Then each cached event route key other than
 * "wf" or "wfs" is resolved to a sharing id, from the cache first and otherwise from the
 * connection's config, which is then cached. A database is skipped when its id is empty or already
 * seen. Each database that is queried adds its jobs through a JobHandleStrategy for the "event"
 * type, and the workflow database is always queried last.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtJobsCmd implements Command<List<EvtJobEntity>> {

    /**
     * Log output from this command is written under AcquireJobsCmd's logger name.
     */
    protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);
    private final AsyncExecutor asyncExecutor;

    public AcquireEvtJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtJobEntity> execute(CommandContext commandContext) {
        Set<String> sharingIdSet = new HashSet<>();
        //获取工作流库的sharingId
        String wfSharingId = getSharingId(DBRoute.workflow.getRouteKey());
        // An empty workflow sharing id is not registered, so other databases are not filtered
        // against the workflow shard.
        if (WfUtils.isNotEmpty(wfSharingId)) {
            logger.info(String.format("获取工作流的SharingId-%s", wfSharingId));
            sharingIdSet.add(wfSharingId);
        }
        List<EvtJobEntity> jobs = new ArrayList<>();

        //查询消息
        String[] evtDBKeys = WfCacheHelper.getEventJobSourceOfDBRouteKey();
        logger.info(evtDBKeys == null ? "" : WfUtils.listToString(Arrays.asList(evtDBKeys),","));
        if (evtDBKeys != null && evtDBKeys.length > 0) {
            for (String dbKey : evtDBKeys) {
                // Route keys "wf" and "wfs", in any letter case, are left out of this loop; the
                // workflow route is queried on its own after the loop.
                if (!"wf".equalsIgnoreCase(dbKey) && !"wfs".equalsIgnoreCase(dbKey)) {
                    // Set.add returns false for a sharing id that is already present, so a second
                    // database on the same shard is skipped; a database whose id cannot be read is
                    // skipped as well.
                    String sharingId = getSharingId(dbKey);
                    //跳过与已处理库同一分片的库
                    if (!WfUtils.isNotEmpty(sharingId) || !sharingIdSet.add(sharingId))
                        continue;
                    searchExpiredJobs(commandContext, dbKey, jobs, "event");
                }
            }
        }
        //工作流自己数据库的消息
        searchExpiredJobs(commandContext, DBRoute.workflow.getRouteKey(), jobs, "event");
        return jobs;
    }

    /***
     * 读取sharingId
     * 1.从缓存读取
     * 2.读取不到就读取指定库的sharingId
     * @param dbKey
     * @return
     */
    private String getSharingId(String dbKey) {
        // An empty route key returns null without touching the cache or the database.
        if (WfUtils.isEmpty(dbKey))
            return null;
        String sharingId = EvtCacheHelper.getSharingIdOfDbRouteKey(dbKey);
        if (WfUtils.isNotEmpty(sharingId)) {
            logger.info(String.format("缓存获取的SharingId-%s", sharingId));
            return sharingId;
        }
        try {//读取数据库的sharingId
            // The connection is opened only to read its configured sharing id, and
            // try-with-resources closes it.
            try (DelegateConnection con = (DelegateConnection) TX.__getConnection(dbKey, true)) {
                if (con != null) {
                    sharingId = con.getDBConfig().getSharingId();
                    logger.info(String.format("获取的SharingId-%s", sharingId));
                    EvtCacheHelper.putSharingIdOfDbRouteKey(dbKey, sharingId);
                    return sharingId;
                }
            }
        } catch (Exception e) {
            // Any failure, including the cast to DelegateConnection, is logged and gives null,
            // which makes execute skip that database.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * 查询指定库中过期的job
     *
     * @param commandContext
     * @param dbKey
     * @param jobs
     * @param jobType
     */
    private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<EvtJobEntity> jobs, String jobType) {
        // The strategy is chosen from the source derived from dbKey and from the job type. It must
        // have the engine configuration and source set before findExpiredJobs is called.
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey), jobType);
        strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
        strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
        List<EvtJobEntity> ret = strategy.findExpiredJobs(dbKey);
        // A null or empty result adds nothing. Otherwise jobs build up in the shared list in the
        // order the databases are queried.
        if (ret == null || ret.isEmpty())
            return;
        jobs.addAll(ret);
    }
}
