/*
 * Clears old event log data, taking its cutoff from the startingTime stored in the parameters of
 * the timed cleanup config for evt_hijob. When the newest event log row was created after that
 * cutoff, it deletes evt_log rows created before the cutoff in id order, moving forward with an id
 * cursor. Otherwise it deletes evt_loges rows by operation date, one day per step, moving forward
 * with a time cursor. Each cursor is kept in the parameter map, which is returned only when at
 * least one batch ran; a null return means no progress was recorded.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

public class EvtLogCleaner implements RegularTimeCleaner {
    private static Log log = LogFactory.getLog(EvtLogCleaner.class);

    /**
     * Key under which the cutoff is read from the stored cleanup parameters.
     */
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String CREATEDATE = "createdate";
    /**
     * Key holding the last evt_log id already processed.
     */
    private static final String VALUE_BECDELETELOGCURSOR = "becDeleteLogCursor";
    /**
     * Key holding the end of the last evt_loges day window already processed.
     */
    private static final String VALUE_STARTINGREALTIME = "ormStartingRealTime";


    Integer sysParam = BecSystemParamterUtils.getRetentionTime();

    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam) {
        Long startingTime = null;
        log.info("捡漏删除获取参数集合。");
        // Reads the stored parameter JSON of the timed cleanup config for evt_hijob; any missing
        // piece makes execute return null.
        String sql = "SELECT TOP 1 FPARAMS FROM T_WF_CLEANDYNAMICCONFIG WHERE FCLEANMODE = 'timing' AND FENTITYNUMBER = 'evt_hijob';";
        try (DataSet ds = DB.queryDataSet("wf.engine.evt.EvtLogCleaner", DBRoute.workflow,sql , null)) {
            if (ds != null && ds.hasNext()) {
                String param =  ds.next().getString("FPARAMS");
                if(WfUtils.isEmpty(param)) {
                    log.info("捡漏删除获取到参数为空。");
                    return null;
                }
                Map<String,Object> paramMap = SerializationUtils.fromJsonString(param, Map.class);
                if(paramMap.get(VALUE_STARTINGTIME) == null) {
                    log.info("捡漏删除获取时间为空。");
                    return null;
                }
                // Going through toString lets the stored number be parsed whatever numeric type
                // the JSON reader produced.
                startingTime = Long.valueOf(paramMap.get(VALUE_STARTINGTIME).toString());
                log.info("捡漏删除获取的时间：" + startingTime);
            }
        }

        if(startingTime == null) {
            log.info("捡漏删除时间为空。");
            return null;
        }

        boolean deleteFlag = false;

        // Only the newest evt_log row is read, and id-cursor deletion is chosen when it was
        // created after the cutoff.
        String sqlLog = "SELECT TOP 1 FCREATEDATE FROM T_EVT_LOG ORDER BY FCREATEDATE DESC;";
        try (DataSet ds = DB.queryDataSet("wf.engine.evtlog", DBRoute.workflow, sqlLog, null)) {
            if (ds != null && ds.hasNext()) {
                Date date =  ds.next().getDate("FCREATEDATE");

                if(date != null && date.after(new Date(startingTime))) {
                    deleteFlag = true;
                }
            }
        }

        // A config with no parameter map gets a new one, so the cursor can still be stored and
        // returned.
        Map<String, Object> params = configParam.getParams() == null ? new HashMap<>(16) : configParam.getParams();
        if(deleteFlag) {
            // A limit of 0 means 2000000 rows in total, and a step limit of 0 means 50000 rows per
            // batch.
            int maxDeleteCountLog = configParam.getLimitQuantity() == 0 ? 2000000 : configParam.getLimitQuantity();
            int everytimeDeleteCountLog = configParam.getStepLimitQuantity() == 0 ? 50000 :  configParam.getStepLimitQuantity();
            return deleteEventClosedJobLoop(params, startingTime, maxDeleteCountLog, everytimeDeleteCountLog);
        }
        return deleteLogOrmLoop(params,startingTime,configParam.getStepLength());
    }

    /**
     * Runs id-ordered batches until a batch finds no rows or the batch count is reached;
     * exceptions are logged and turn into a null return.
     */
    Map<String,Object> deleteEventClosedJobLoop(Map<String, Object> params, Long startingTime,int maxDeleteCountLog,int everytimeDeleteCountLog) {
        try {
            Long becDeleteLogCursor = convertLong(-1L, params.get(VALUE_BECDELETELOGCURSOR));

            // The batch count rounds up, for example 2000000 / 30000 gives 66 plus 1 for the
            // remainder, so 67.
            int times = maxDeleteCountLog / everytimeDeleteCountLog + (maxDeleteCountLog % everytimeDeleteCountLog != 0 ? 1 : 0);

            int i;
            for(i= 0;i< times;i++){
                Long id = deleteEventClosedJob( everytimeDeleteCountLog, startingTime, becDeleteLogCursor);
                if(id == null) {
                    log.info(String.format("第%1$s批删除结束。",i+1));
                    break;
                }
                becDeleteLogCursor = id;
            }

            // When the very first batch finds no rows, i stays 0 and no cursor is stored.
            if(i> 0){
                params.put(VALUE_BECDELETELOGCURSOR, becDeleteLogCursor);
                log.info(String.format("第%1$s全部删除结束,更新后的事件参数为%2$s", i, params.toString()));
                return params;
            }

        }catch (Exception ex) {
            log.error(String.format("事件中心捡漏删除失败。 %s", WfUtils.getExceptionStacktrace(ex)));
        }
        return null;
    }
    /**
     * Treats stepLength as the number of one-day windows to delete in this run, and a value of 0
     * or below does nothing.
     */
    Map<String,Object> deleteLogOrmLoop(Map<String, Object> params, Long startingTime, int stepLength) {
        try {

            if(stepLength <= 0){
                log.info("事件中心捡漏删除日志表单步长小于等于0，退出。");
                return null;
            }
            //未记录进度时使用默认起始时间
            Long startingRealTime = convertLong(1685548800000L, params.get(VALUE_STARTINGREALTIME));

            int i;
            for(i= 0;i< stepLength;i++){
                Long date = deleteLogOrmExecute(startingTime,startingRealTime);
                if(date == null){
                    log.info(String.format("第%1$s批删除日志表单结束。", i+1));
                    break;
                }
                startingRealTime = date;

            }
            if(i> 0){
                params.put(VALUE_STARTINGREALTIME, startingRealTime);
                log.info(String.format("第%1$s全部删除日志表单结束, 更新后的事件参数为%2$s", i, params.toString()));
                return params;
            }

        }catch (Exception ex) {
            log.error(String.format("事件中心捡漏删除日志表单失败。 %s", WfUtils.getExceptionStacktrace(ex)));
        }
        return null;
    }
    private Long convertLong(Long defaultVal,Object obj){
        if (obj != null) {
            return (Long) (obj);
        }
        return defaultVal;
    }
    /**
     * Reads up to maxcount evt_log ids created before the cutoff and above the cursor, deletes
     * them in groups of 2000, and returns the last id read, or null when none was found.
     */
    private Long deleteEventClosedJob( Integer maxcount, Long startingTime,Long becDeleteLogCursor) {
        Date startingDate = new Date(startingTime);
        QFilter filter = new QFilter(CREATEDATE, "<", startingDate);
        QFilter filter1 = new QFilter("id", ">", becDeleteLogCursor);
        QFilter[] filters = new QFilter[] { filter,filter1 };

        DataSet dataSet = QueryServiceHelper.queryDataSet("EvtLogCleaner", "evt_log", "id", filters, "id asc", maxcount);

        try (DataSet ds = dataSet) {
            int i = 0;
            List<Object> idList = new ArrayList<>(16);
            Long id = null;
            while (ds != null && ds.hasNext()) {
                i++;
                // The id is read as a string and parsed, so the cursor is always a Long.
                id = Long.valueOf(ds.next().getString("id"));
                idList.add(id);
                // Groups of 2000 keep each delete call, and its own transaction, bounded.
                if (i % 2000 == 0) {
                    deleteEventClosedExecute(idList);
                    idList.clear();
                }
            }
            if (i % 2000 > 0) {
                deleteEventClosedExecute(idList);
            }
            log.info(String.format("the log size is %s" , i));
            if(id == null){
                return null;
            }
            return id;
        }
    }

    private void deleteEventClosedExecute( List<Object> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        // Each delete group runs in its own new transaction, so a failure rolls back only that
        // group; it is then rethrown, so the cursor does not move past the ids still there.
        TXHandle handle = TX.requiresNew();
        try {
            log.info("捡漏删除开始执行：");
            String sql = "DELETE FROM T_EVT_LOG WHERE FID in ( ? ) ;";
            WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
            log.info("捡漏T_EVT_LOG中已结束事件 的记录...");
        } catch (Exception ex) {
            handle.markRollback();
            log.error(String.format("捡漏删除EventLog出错！ %s", WfUtils.getExceptionStacktrace(ex)));
            throw ex;
        } finally {
            handle.close();
        }
    }
    /**
     * Deletes evt_loges rows whose opdate falls in [startingRealTime, window end) and returns the
     * window end as the new cursor, or null once the cursor has reached the cutoff.
     */
    private Long deleteLogOrmExecute(Long startingTime, Long startingRealTime) {
        if(startingTime <= startingRealTime){
            return null;
        }
        Date startingRealDate = new Date(startingRealTime);
        //每次最多删除一天的数据
        startingTime = startingRealTime + 1000 * 60 * 60 * 24 > startingTime ? startingTime : startingRealTime + 1000 * 60 * 60 * 24;
        Date startingDate = new Date(startingTime);
        QFilter filter = new QFilter("opdate", "<", startingDate);
        QFilter filter1 = new QFilter("opdate", ">=", startingRealDate);
        QFilter[] filters = new QFilter[] { filter,filter1 };
        TXHandle handle = TX.requiresNew();
        try {
            log.info("捡漏删除orm开始执行：");
            int deleteCount = LogORM.create().delete("evt_loges", filters);
            log.info(String.format("捡漏T_EVT_LOGS中已结束事件 的记录,共%s条记录",deleteCount));
        } catch (Exception ex) {
            handle.markRollback();
            log.error(String.format("捡漏删除orm logs出错。 %s", WfUtils.getExceptionStacktrace(ex)));
            // Null is returned on failure, so the loop stops and the cursor stays before the window
            // whose delete was rolled back.
            return null;
        } finally {
            handle.close();
        }
        // The window end becomes the next lower bound, and since that bound is inclusive while
        // this one is exclusive, no time is skipped or deleted twice.
        return startingTime;
    }

}
