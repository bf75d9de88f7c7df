/*
 * Deletes log records of a configured log entity that belong to given processes. It checks the
 * entity number, resolves the field for the configured clean index, builds filters from the
 * optional condition filter plus an "in" match on either business keys or process instance ids,
 * and issues one LogORM delete.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据流程清理不同类型的日志
 *
 */
public  class LogProcessCleaner extends DefaultProcessCleaner {


    private static Log log = LogFactory.getLog(LogProcessCleaner.class);

    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {

        /**1. 根据名称判断清理表单
         */

        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            // A missing entity number ends the run before any delete; only an info-level line
            // records it.
            log.info(String.format("按流程清理日志表单[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return;
        }
        String cleanIndex = configParam.getCleanIndex();

        log.info(String.format("按流程清理日志表单[%s]开始执行清理！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));

        String cleanIndexfeild = getCleanIndexFeild(configParam.getMainEntityNumber(), cleanIndex);
        // A clean index with no resolvable field aborts the run before any filter is built, so
        // nothing is deleted.
        if (WfUtils.isEmpty(cleanIndexfeild)) {
            log.info(String.format("按流程清理日志表单[%s]执行清理失败，cleanIndexfeild 为空！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
            return;
        }

        // The config's condition filter, when present, is combined with the key filter added
        // below.
        List<QFilter> filters = new ArrayList<>(10);
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());
        }

        // Only the two index names below add a key filter. Any other value falls to default,
        // leaving just the optional condition filter, so the array passed to delete may then be
        // empty.
        switch (cleanIndex) {
            case "businessKey":
                filters.add(new QFilter(cleanIndexfeild, "in", businessKeys));
                break;
            case "processInstanceId":
                filters.add(new QFilter(cleanIndexfeild, "in", procInstIds));
                break;
            default:
                break;
        }
        // All collected filters go to a single delete call as one array.
        LogORM.create().delete(configParam.getMainEntityNumber(), filters.toArray(new QFilter[]{}));
        log.info(String.format("按流程清理日志表单[%s]执行完成！", configParam.getMainEntityNumber()));
    }
}
