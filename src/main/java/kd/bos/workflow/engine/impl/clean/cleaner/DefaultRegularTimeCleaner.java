/*
 * Deletes records of a configured entity whose time field is older than a retention period,
 * resuming each run from a stored position in the task's parameter map. execute works out the
 * cutoff and a start time, then findAndCleanData walks forward from that start in fixed-length day
 * windows through executeEverySegment until it reaches the cutoff or a row or loop limit. Each
 * window query passes its primary keys, in groups of 2000, to the inherited disposal methods. The
 * window methods share progress through the VALUE_SEEKDATE and VALUE_STARTINGDATE entries, and
 * updateStartingDate turns the last processed time into VALUE_STARTINGTIME for the next run.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;

/**
 * 默认按保留时间清理的清理器
 */
public class DefaultRegularTimeCleaner extends BaseCleaner implements RegularTimeCleaner
{
    private static Log log = LogFactory.getLog(DefaultRegularTimeCleaner.class);

    /**
     * 存储开始时间的Key
     */
    public static final String VALUE_STARTINGTIME = "startingTime";
    /**
     * 存储当前清理到的时间
     */
    public static final String VALUE_SEEKDATE = "seekDate";
    /**
     * 存储一次清理的开始时间
     */
    public static final String VALUE_STARTINGDATE = "startingDate";

    /**
     * Returns the same parameter map it was given, or a new one, even when it returns early, so
     * the caller always gets the current progress keys back; a retention time of 0 means 15 days.
     */
    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam)
    {
        //如果参数配置为空，就初始化一个
        Map<String, Object> parameters = configParam.getParams();
        // The later puts of the progress keys need a map, so a missing one is replaced and stored
        // on the config.
        if (parameters == null) {
            parameters = new HashMap<>(3);
            configParam.setParams(parameters);
        }
        //主实体为空，无法清理
        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.info(String.format("按保留时间清理主实体[%s]执行清理失败，mainEntityNumber 为空！",
                    configParam.getMainEntityNumber()));
            return configParam.getParams();
        }
        //时间字段为空，无法清理
        if (WfUtils.isEmpty(configParam.getSeekFieldName())) {
            log.info(String.format("按保留时间清理主实体[%s]执行清理失败，seekFieldName 为空！",
                    configParam.getMainEntityNumber()));
            return configParam.getParams();
        }
        //保留时间，默认15天
        int retentionTime = configParam.getRetentionTime() == 0 ? 15 : configParam.getRetentionTime();
        log.info(String.format("按保留时间清理主实体[%s]开始执行清理！保留时间[%s]",
                configParam.getMainEntityNumber(),retentionTime));
        //从当前时间往前推保留天数，得到可清理的最大时间
        Date maxCleanDate = getTargetTime(WfUtils.now(), -retentionTime);
        if (maxCleanDate == null) {
            log.info(String.format("按保留时间清理主实体[%s]开始执行清理！maxCleanDate 为空",
                    configParam.getMainEntityNumber()));
            return configParam.getParams();
        }

        Date seekDate = null;

        //VALUE_STARTINGTIME是上次清理记录下来的开始时间
        if (parameters.get(VALUE_STARTINGTIME) != null) {
            // updateStartingDate stores this value as epoch milliseconds, so it is read back as a
            // Long.
            seekDate = new Date((Long) parameters.get(VALUE_STARTINGTIME));
        }
        else {
            //没有上次的开始时间，就查询可清理范围内最早一条数据的时间
            seekDate = getRealStartingDate(configParam, maxCleanDate);
        }
        // A null here means there was no stored position and no matching record at or before the
        // cutoff, so there is nothing to clean.
        if (seekDate == null) {
            log.info(String.format("按保留时间清理主实体[%s]开始执行清理！startingDate 为空",
                    configParam.getMainEntityNumber()));
            return configParam.getParams();
        }
        // Seeding the start means that if every window is empty the previous start is still
        // written back by updateStartingDate.
        configParam.getParams().put(VALUE_STARTINGDATE, seekDate);
        findAndCleanData(configParam, seekDate, maxCleanDate);//这里是查询和执行清理
        updateStartingDate(configParam);

        log.info(String.format("按保留时间清理主实体[%s]执行清理完成！", configParam.getMainEntityNumber()));
        return configParam.getParams();
    }

    /**
     * 根据条件查找可清理数据并执行清理
     * @param configParam
     * @param seekDate
     * @param maxCleanDate
     */
    protected void findAndCleanData(CleanTaskConfigParam configParam, Date seekDate, Date maxCleanDate)
    {
        //本次清理的总数量上限
        int limitQuantity = configParam.getLimitQuantity() == 0 ? 5000000 : configParam.getLimitQuantity();
        //每批次查询的数量，最多50000
        int stepLimitQuantity = (configParam.getStepLimitQuantity() == 0 ||
                configParam.getStepLimitQuantity() > 50000) ? 50000 : configParam.getStepLimitQuantity();
        // A limit of 0 means 5000000 rows in total, and a step limit of 0 or above 50000 means
        // 50000 rows per window query.
        int cleanCount = 0;
        int loopCount = 0;
        // The loop ends once the seek time reaches or passes the cutoff, once the rows processed
        // reach the limit, or after 10001 windows, since loopCount is checked with <= 10000.
        do {
            int disposeTotal = executeEverySegment(configParam, stepLimitQuantity, seekDate, maxCleanDate);
            seekDate = (Date) configParam.getParams().get(VALUE_SEEKDATE); //取上一批次处理后更新的时间
            cleanCount += disposeTotal;//已经清理的数量累加
            loopCount++;
        } while (!seekDate.equals(maxCleanDate) && !seekDate.after(maxCleanDate) && cleanCount < limitQuantity && loopCount <= 10000);

        log.info(String.format("按保留时间清理主实体[%s]共清理[%s]条数据", configParam.getMainEntityNumber(), cleanCount));
    }

    /**
     * 对一个固定间隔的时间段执行清理
     * @param configParam
     * @param everytimeCount
     * @param seekDate
     * @param maxCleanDate
     * @return
     */
    protected int executeEverySegment(CleanTaskConfigParam configParam, int everytimeCount, Date seekDate, Date maxCleanDate)
    {
        //时间段的天数，默认3天
        int stepLength = configParam.getStepLength() == 0 ? 3 : configParam.getStepLength();
        // The window runs from seekDate to seekDate plus the step length in days, 3 by default,
        // and is cut back to the cutoff; for example, a seek time 2 days before the cutoff gives a
        // 2-day window.
        Date endingDate = getTargetTime(seekDate, stepLength);
        if (endingDate.after(maxCleanDate)) {//结束时间不能超过可清理的最大时间
            endingDate = maxCleanDate;
        }
        // Ascending order makes the last row read the latest one, which is what lets its time
        // become the new seek position.
        String orderBys = String.format("%s asc", configParam.getSeekFieldName());
        List<QFilter> filters = new ArrayList<>(10);
        //查询seekDate到endingDate之间的数据
        filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
        // The lower bound is inclusive, so a window that starts at the last processed time can
        // return rows that share that timestamp.
        filters.add(new QFilter(configParam.getSeekFieldName(), ">=", seekDate));
        //外部配置的过滤条件
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());
        }
        // Only the primary key and the time field are read; the keys drive disposal and the time
        // tracks progress.
        String pkFeild = EntityMetadataCache.getDataEntityType(configParam.getMainEntityNumber()).getPrimaryKey().getName();
        String selectFieldStr = String.format("%s,%s", pkFeild, configParam.getSeekFieldName());
        List<Object> pks = new ArrayList<>(10);
        int i = 0;
        Date startingDate = (Date) configParam.getParams().get(VALUE_STARTINGDATE);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.executeEverySegment",
                configParam.getMainEntityNumber(), selectFieldStr, filters.toArray(new QFilter[0]), orderBys, everytimeCount);
        //查出来的数据分批交给专门的方法去做清理
        try (DataSet ds = dataSet)
        {
            Row row = null;
            while (ds != null && ds.hasNext()) {
                i++;
                row = ds.next();
                pks.add(row.get(pkFeild));
                // Both positions move to each row's time, so after the loop they hold the time of
                // the last row read.
                seekDate = row.getDate(configParam.getSeekFieldName());//记录处理到的时间
                startingDate = seekDate;

                // Keys are disposed every 2000 rows; for 4500 rows the calls come at rows 2000 and
                // 4000, and the last 500 are handled after the loop.
                if (i % 2000 == 0) {
                    disposePartData(pkFeild, pks, configParam);//每两千条执行一次
                    pks.clear();
                }
            }
            //本时间段没有数据，直接跳到时间段结束
            if(row==null){
                // With no rows, the next window starts at this window's end rather than at the
                // same time again.
                seekDate=endingDate;
            }
            // When the count is an exact multiple of 2000, every key has already been disposed and
            // the list is empty.
            if ((i % 2000) > 0) {
                disposePartData(pkFeild, pks, configParam);//处理剩余不足两千条的数据
            }
        }
        //保存本批次的处理进度
        configParam.getParams().put(VALUE_STARTINGDATE, startingDate);
        // findAndCleanData reads this seek position to begin the next window.
        configParam.getParams().put(VALUE_SEEKDATE, seekDate);
        log.info(String.format("按保留时间清理主实体[%s]分批次清理，本批次共清理[%s]条数据", configParam.getMainEntityNumber(), i));
        return i;
    }

    /**
     * 更新参数当中的开始时间
     * @param configParam
     */
    protected void updateStartingDate(CleanTaskConfigParam configParam)
    {
        // Clears the per-run working keys and keeps only the last processed time, in milliseconds,
        // as the start for the next execute.
        configParam.getParams().remove(VALUE_SEEKDATE);
        Date startingDate = (Date) configParam.getParams().remove(VALUE_STARTINGDATE);
        if (startingDate != null) {
            configParam.getParams().put(VALUE_STARTINGTIME, startingDate.getTime());
        }
    }

    /**
     * 查出不晚于endDate的最早一条数据的时间，没有数据返回null
     * @param configParam
     * @param endDate
     * @return
     */
    protected Date getRealStartingDate(CleanTaskConfigParam configParam, Date endDate)
    {
        // Gets the seek time of the earliest record at or before endDate that also meets the
        // configured filter, by reading one row in ascending order.
        String orderBys = String.format("%s asc", configParam.getSeekFieldName());
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endDate));
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.getRealStartingDate",
                configParam.getMainEntityNumber(), configParam.getSeekFieldName(), filters.toArray(new QFilter[0]), orderBys, 1);
        try (DataSet ds = dataSet)
        {
            if (ds == null || !ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return row.getDate(configParam.getSeekFieldName());
        }
    }

    /**
     * 以指定时间为基础加上指定天数取得目标时间
     * @param dateTime
     * @param scope
     * @return
     */
    protected Date getTargetTime(Date dateTime, int scope)
    {
        // Adds whole calendar days in the default time zone, and a negative scope moves the time
        // back.
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        c.add(Calendar.DATE, scope);
        return c.getTime();
    }

    private void disposePartData(String pkFeild, List<Object> pks, CleanTaskConfigParam configParam)
    {
        if (WfUtils.isEmptyForCollection(pks)) {
            return;
        }
        //先清理关联实体的数据
        if (configParam.getRelaCleanConfigParams() != null) {
            // Related entities are disposed before the main entity, for the same group of keys.
            for (RelaCleanConfigParam relaParam : configParam.getRelaCleanConfigParams()) {
                disposeRelaEntityData(pks, relaParam, configParam.getDisposalType());
            }
        }
        //再清理主实体的数据
        disposeMainEntityData(pkFeild, pks, configParam);
    }


}
