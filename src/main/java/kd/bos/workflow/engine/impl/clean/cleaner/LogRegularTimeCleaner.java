/*
 * Deletes log records of a configured entity whose seek field is older than a retention cutoff. It
 * walks forward in fixed-length windows from a saved starting point. Progress is kept in the
 * config's params map under startingTime as epoch milliseconds, so each call resumes where the
 * previous one stopped. The same map is returned to the caller.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * 根据保留时长定期清理不同类型的日志
 *
 */
public class LogRegularTimeCleaner extends DefaultRegularTimeCleaner {

    private static Log log = LogFactory.getLog(LogRegularTimeCleaner.class);
    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam) {
        LogORM logORM = LogORM.create();
        Map<String, Object> parameters = configParam.getParams();
        // Params are created and stored back on the config when absent, so every return hands back
        // a non-null map.
        if (parameters == null) {
            parameters = new HashMap<>(1);
            configParam.setParams(parameters);
        }

        /**1. 根据名称判断清理表单
         */

        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.info(String.format("按保留时间清理日志表单[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return configParam.getParams();
        }

        if (WfUtils.isEmpty(configParam.getSeekFieldName())) {
            log.info(String.format("按保留时间清理日志表单[%s]执行清理失败，seekFieldName 为空！", configParam.getMainEntityNumber()));
            return configParam.getParams();
        }

        String mainEntityNumber = configParam.getMainEntityNumber();
        // A retention of 0 falls back to 15. The value is negated so that the cutoff lies that far
        // before now.
        int retentionTime = configParam.getRetentionTime() == 0 ? 15 : configParam.getRetentionTime();

        log.info(String.format("按保留时间清理日志表单[%s]开始执行清理！保留时间[%s]", configParam.getMainEntityNumber(), retentionTime));

        /// 最大清理日期
        Date startingDate, maxCleanDate = getTargetTime(WfUtils.now(), -1 * retentionTime);
        /// 获取开始时间
        if (parameters.get("startingTime") != null) {
            // A saved value is read as a Long, matching what the put at the end of this method
            // writes.
            startingDate = new Date((Long) parameters.get("startingTime"));
        } else {
            // Without saved progress the scan begins at a fixed start date. A parse failure ends
            // the run without deleting anything.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                startingDate = dt.parse("2023-06-01 00:00:00");
            } catch (ParseException e) {
                log.error("init startingDate is error, errorinfo is :" + WfUtils.getExceptionStacktrace(e));
                return configParam.getParams();
            }
        }
        Date endingDate;
        int stepLength = configParam.getStepLength() == 0 ? 3 : configParam.getStepLength();
        // loopCount is checked before it is incremented, so at most 10001 batches run per call
        // (counts 0 through 10000) before the loop breaks.
        int loopCount = 0, maxDelCout = 10000;
        // The loop runs only while startingDate is strictly before the cutoff.
        while (!startingDate.equals(maxCleanDate) && !startingDate.after(maxCleanDate)){
            if (loopCount > maxDelCout) {
                break;
            }
            /// 分批次清理
            endingDate = getTargetTime(startingDate, stepLength);
            // The last window is clipped to the cutoff, so startingDate then lands exactly on
            // maxCleanDate and the loop condition ends.
            endingDate = endingDate.after(maxCleanDate) ? maxCleanDate : endingDate;

            List<QFilter> filters = new ArrayList<>(10);
            // Both bounds are inclusive, so a record exactly on a window boundary matches two
            // consecutive batches.
            filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
            filters.add(new QFilter(configParam.getSeekFieldName(), ">=", startingDate));

            if (configParam.getConditionFilters() != null) {
                filters.add(configParam.getConditionFilters());
            }
            logORM.delete(mainEntityNumber, filters.toArray(new QFilter[]{}));
            startingDate = endingDate;

            loopCount ++;
            log.info(String.format("按保留时间清理日志表单[%s]分批次清理，清理条件[%s]！", mainEntityNumber, filters));
        }
        // Saving the reached date lets the next call continue from here, including when the batch
        // cap stopped the loop early.
        configParam.getParams().put("startingTime", startingDate.getTime());
        log.info(String.format("按保留时间清理日志表单[%s]开始执行清理！", configParam.getMainEntityNumber()));
        return configParam.getParams();
    }
}
