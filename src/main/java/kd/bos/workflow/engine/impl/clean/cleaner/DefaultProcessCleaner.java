/*
 * Cleans a main entity's records that belong to finished processes, keyed either by business key
 * or by process instance ID. The clean index is mapped to a main-entity field through the transfer
 * from wf_historicalprocesses, and the matching values are turned into an IN filter plus any
 * configured condition filter. The primary keys found are then passed to the related-entity
 * cleanup first and to the main-entity cleanup second. Each of these uses the configured disposal
 * type. A blank entity number, missing index values or no matching rows make it log and return
 * without changes.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransferFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DefaultProcessCleaner extends BaseCleaner implements ProcessCleaner {
    
    private static Log log = LogFactory.getLog(DefaultProcessCleaner.class);
    
    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
                        List<Long> procInstIds) {
        // 执行清理
        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.info(String.format("按保留时间清理主实体[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return;
        }
        this.cleanProcData(configParam, businessKeys, procInstIds);
    }
    
    private void cleanProcData(CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
        
        // 获取清理索引对应的字段及参数，用于生成清理条件
        String cleanIndex = configParam.getCleanIndex();
        // The clean index must not be null, since both the field lookup and the switch dereference
        // it.
        String cleanIndexFeild = getCleanIndexFeild(configParam.getMainEntityNumber(), cleanIndex);
        List<Object> cleanParam = getCleanParam(cleanIndex, businessKeys, procInstIds);
        
        // Empty also covers the null returned for an unrecognized index, so an unknown index
        // simply stops the cleanup.
        if (WfUtils.isEmptyForCollection(cleanParam)) {
            log.info(String.format("按流程清理主实体[%s]执行清理失败！清理时机[%s]，清理索引[%s]，清理索引对应参数为空！",
                    configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
            return;
        }
        
        log.info(String.format("按流程清理主实体[%s]开始执行清理！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(),
                configParam.getCleanMoment(), cleanIndex));
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(cleanIndexFeild, "in", cleanParam));
        if (configParam.getConditionFilters() != null) {
            // The configured condition is added as a second filter next to the IN filter,
            // narrowing the rows whose keys are collected.
            filters.add(configParam.getConditionFilters());
        }
        List<Object> pks = findPkValues(configParam.getMainEntityNumber(), filters);
        if (WfUtils.isEmptyForCollection(pks)) {
            log.info(String.format("按流程清理主实体[%s]执行清理失败！清理时机[%s]，清理索引[%s]，未查到要清理的数据！",
                    configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
            return;
        }
        
        // 1、关联实体清理
        if (configParam.getRelaCleanConfigParams() != null) {
            // Each related entity is handled with the main entity's disposal type, matching its
            // relation field against the main primary keys before the main rows are processed.
            for (RelaCleanConfigParam relaParam : configParam.getRelaCleanConfigParams()) {
                this.disposeRelaEntityData(pks, relaParam, configParam.getDisposalType());
            }
        }
        // 2、主表清理
        String pkFeild = EntityMetadataCache.getDataEntityType(configParam.getMainEntityNumber()).getPrimaryKey()
                .getName();
        // The main records are disposed by primary key rather than by the clean index, so only the
        // rows that passed both filters are affected.
        this.disposeMainEntityData(pkFeild, pks, configParam);
        log.info(String.format("按流程清理主实体[%s]执行清理完成！", configParam.getMainEntityNumber()));
    }
    
    /**
     * 获取需要清理的主键值
     *
     * @param entityNumber 实体编码
     * @param filters 过滤条件
     */
    private List<Object> findPkValues(String entityNumber, List<QFilter> filters) {
        // 主实体主键
        String pkFeild = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>(10);
        // Only the primary key column is read. The keys are collected in query order with no
        // de-duplication.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractTimeCleaner", entityNumber, pkFeild,
                filters.toArray(new QFilter[0]), null);) {
            
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                pks.add(row.get(pkFeild));
            }
            
        }
        return pks;
    }
    
    /**
     * 获取清理策略对应字段的值集合
     *
     * @param cleanIndex 清理索引
     * @param businessKeys 业务key集合
     * @param procInstIds 流程实例id集合
     */
    private List<Object> getCleanParam(String cleanIndex, List<String> businessKeys, List<Long> procInstIds) {
        List<Object> params = null;
        // 清理键值
        switch (cleanIndex) {
            case "businessKey":
                if (WfUtils.isNotEmptyForCollection(businessKeys)) {
                    params = new ArrayList<>(businessKeys.size());
                    params.addAll(businessKeys);
                }
                break;
            case "processInstanceId":
                if (WfUtils.isNotEmptyForCollection(procInstIds)) {
                    params = new ArrayList<>(procInstIds.size());
                    params.addAll(procInstIds);
                }
                break;
        }
        return params;
    }
    
    protected String getCleanIndexFeild(String entityNumber, String cleanIndex) {
        // The index is lower-cased and trimmed before lookup, so "processInstanceId" is looked up
        // as "processinstanceid" among the transfer's target properties.
        return EntityTransferFactory.createEntityTransfer("wf_historicalprocesses", entityNumber)
                .getTargetProperty(cleanIndex.toLowerCase().trim());
    }

}
