/*
 * Deletes or transfers workflow-cleanup data for a main entity and its related entities. The
 * disposal type chooses the path: "delete" removes rows matching an IN filter on one field, and
 * "transfer" copies rows into a target entity through an EntityTransfer and then deletes the
 * source rows. Subclasses call disposeRelaEntityData and disposeMainEntityData. Both end in
 * deleteData or in transferToTargetEntity, which hands batches to transferData. deleteData uses
 * batched SQL for single-table entities and the ORM delete service otherwise, and every failure
 * there is rethrown as a WFEngineException after rollback.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransfer;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransferFactory;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class BaseCleaner {
    
    private static Log log = LogFactory.getLog(BaseCleaner.class);
    
    /**
     * The disposal types compared against the config; a disposal type matching neither constant
     * leaves the data untouched in both dispose methods.
     */
    private static final String DISPOSAL_DELETE = "delete";
    
    private static final String DISPOSAL_TRANSFER = "transfer";
    
    /**
     * 主实体按清理方式（删除、转移）处理数据
     */
    protected void disposeMainEntityData(String accordFeild,
                                         List<Object> params,
                                         CleanTaskConfigParam configParam) {
        
        log.info(String.format("处理（删除、转移）主实体[%s]数据开始，清理方式[%s]", configParam.getMainEntityNumber(),
                configParam.getDisposalType()));
        // Delete uses accordFeild as the key field. Transfer wraps the same field and values in an
        // "in" filter, so both paths match exactly the rows whose accordFeild value is in params.
        if (DISPOSAL_DELETE.equals(configParam.getDisposalType())) {
            this.deleteData(configParam.getMainEntityNumber(), accordFeild, params, configParam.hasMultiLang(),
                    configParam.getTableName());
        } else if (DISPOSAL_TRANSFER.equals(configParam.getDisposalType())) {
            String transferEntityNumber = configParam.getTransferEntity();
            this.transferToTargetEntity(configParam.getMainEntityNumber(), transferEntityNumber,
                    new QFilter[] {new QFilter(accordFeild, "in", params)}, configParam.hasMultiLang(),
                    configParam.getTableName());
        }
    }
    
    /**
     * 关联实体按清理方式（删除、转移）处理数据
     */
    protected void disposeRelaEntityData(List<Object> pks, RelaCleanConfigParam relaParam, String disposalType) {
        log.info(String.format("处理（删除、转移）关联实体[%s]数据开始，关联字段[%s]，清理方式[%s]", relaParam.getRelaEntityNumber(),
                relaParam.getRelaField(), disposalType));
        if (DISPOSAL_DELETE.equals(disposalType)) {
            // Log-form entities are deleted through LogORM rather than deleteData. The transfer
            // branch below does not check isLogForm.
            if (relaParam.isLogForm()) {
                this.deleteLogData(relaParam.getRelaEntityNumber(), relaParam.getRelaField(), pks);
            } else {
                this.deleteData(relaParam.getRelaEntityNumber(), relaParam.getRelaField(), pks,
                        relaParam.hasMultiLang(), relaParam.getTableName());
            }
            
        } else if (DISPOSAL_TRANSFER.equals(disposalType)) {
            String relaEntityNumber = relaParam.getRelaEntityNumber();
            String transferEntityNumber = relaParam.getRelaTransferEntity();
            this.transferToTargetEntity(relaEntityNumber, transferEntityNumber,
                    new QFilter[] {new QFilter(relaParam.getRelaField(), "in", pks)}, relaParam.hasMultiLang(),
                    relaParam.getTableName());
            
        }
    }
    
    /**
     * 根据转移策略，将源实体的数据转移至目标实体中
     *
     * @param sourceEntityNumber 源实体编码
     * @param targetEntityNumber 目标实体编码
     * @param filters 源实体数据查询条件
     * @param sourceHasMultiLang 源实体是否存在多语言表
     * @param sourceTableName 源实体数据库表名
     */
    protected void transferToTargetEntity(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters,
                                          boolean sourceHasMultiLang, String sourceTableName) {
        
        // The transfer object maps each target property to a value read from a source row, and is
        // used once per target property for every row.
        EntityTransfer entityTransfer = EntityTransferFactory.createEntityTransfer(sourceEntityNumber,
                targetEntityNumber);
        StringJoiner queryFeilds = new StringJoiner(",");
        List<String> sourcePropertys = getPropertys(sourceEntityNumber);
        for (String property : sourcePropertys) {
            queryFeilds.add(property);
        }
        // Only properties with both a name and a column alias are queried. An entity with none of
        // them has nothing to transfer, so the method returns without touching the target.
        if (queryFeilds.length() == 0) {
            return;
        }
        List<String> targetPropertys = getPropertys(targetEntityNumber);
        // 从源实体查询数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                String.format("bos.wf.AbstractTimeCleaner.transferToTargetEntity.%s", sourceEntityNumber),
                sourceEntityNumber, queryFeilds.toString(), filters, null)) {
            
            // The source primary key is collected for each copied row so that exactly those source
            // rows can be deleted after their copies are saved.
            if (!dataSet.isEmpty()) {
                // 源实体主键字段
                String sourcePkFeild = EntityMetadataCache.getDataEntityType(sourceEntityNumber).getPrimaryKey()
                        .getName();
                List<Object> pkValues = new ArrayList<>(10);
                
                int count = 0;
                List<DynamicObject> objList = new ArrayList<>(10);
                Iterator<Row> iter = dataSet.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Object val = null;
                    // Each source row becomes one new target object, with every target property
                    // filled from the transfer's value for that row.
                    DynamicObject hiEntityObj = BusinessDataServiceHelper.newDynamicObject(targetEntityNumber);
                    for (String targetProperty : targetPropertys) {
                        val = entityTransfer.getTargetValue(targetProperty, row);
                        hiEntityObj.set(targetProperty, val);
                    }
                    
                    // 向目标实体添加记录
                    objList.add(hiEntityObj);
                    pkValues.add(row.get(sourcePkFeild));
                    
                    count++;
                    // Rows are flushed in batches of 1000, each batch saved and deleted in one
                    // transaction. For example, 2500 matching rows give batches of 1000, 1000 and
                    // 500, the last flushed after the loop. The lists are cleared and reused after
                    // each flush, so transferData must not keep references to them.
                    if (count == 1000) {
                        transferData(objList, sourceEntityNumber, sourcePkFeild, pkValues, sourceHasMultiLang,
                                sourceTableName);
                        objList.clear();
                        pkValues.clear();
                        count = 0;
                    }
                }
                if (count > 0) {
                    transferData(objList, sourceEntityNumber, sourcePkFeild, pkValues, sourceHasMultiLang,
                            sourceTableName);
                }
            }
        }
    }
    
    /**
     * 转移数据至目标实体，并清理源实体数据
     */
    private void transferData(List<DynamicObject> targetObj, String sourceEntityNumber, String sourcePkFeild,
                              List<Object> sourcePkValues, boolean sourceHasMultiLang, String sourceTableName) {
        
        // The save and the delete share one transaction. On any exception the transaction is
        // marked for rollback, so a batch is never saved to the target while still present in the
        // source, or the reverse.
        TXHandle tx = TX.required("AbstractTimeCleaner_transferData");
        try {
            
            SaveServiceHelper.save(targetObj.toArray(new DynamicObject[0]));
            this.deleteData(sourceEntityNumber, sourcePkFeild, sourcePkValues, sourceHasMultiLang, sourceTableName);
            
        } catch (Exception e) {
            log.error("transferToTargetEntity is error, errorinfo is :" + WfUtils.getExceptionStacktrace(e));
            tx.markRollback();
            throw new WFEngineException(e, WFErrorCode.executeCleanerException(), e.getMessage());
        } finally {
            tx.close();
        }
    }
    
    /**
     * 获取实体字段集合
     *
     * @param entityNumber 实体编码
     */
    private List<String> getPropertys(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection sourcePropertyCollection = entityType.getProperties();
        List<String> propertys = new ArrayList<>(sourcePropertyCollection.size());
        for (IDataEntityProperty sourceProperty : sourcePropertyCollection) {
            // A property without an alias has no column of its own. Skipping it keeps the query
            // and the target fill limited to stored fields.
            if (WfUtils.isNotEmpty(sourceProperty.getName()) && WfUtils.isNotEmpty(sourceProperty.getAlias())) {
                propertys.add(sourceProperty.getName());
            }
        }
        return propertys;
    }
    
    protected void deleteData(String entityNumber, String accordFeild, List<Object> params, boolean hasMultiLang,
                              String tableName) {
        
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The field's alias is used as the column name in the raw SQL below, so accordFeild must
        // name a property of the entity.
        String accordColumn = entityType.getProperty(accordFeild).getAlias();
        // An entity with a single entity in its tree (no entry tables) can be deleted with direct
        // SQL on tableName. An entity with entries goes through DeleteServiceHelper, which works
        // from entity metadata and ignores hasMultiLang and tableName.
        if (entityType.getAllEntities().size() == 1) {
            TXHandle tx = TX.required("AbstractTimeCleaner_deleteData");
            try {
                String sql = String.format("DELETE FROM %s WHERE %s in ( ? ) ;", tableName, accordColumn);
                // 如果有多语言表，同时删除多语言表数据
                if (hasMultiLang) {
                    // The multi-language table is assumed to be named tableName with the suffix
                    // _L. It is keyed by FID, so its rows go first, found through the rows matched.
                    String langSql = String.format("DELETE FROM %s_L WHERE FID IN (SELECT %s FROM %s WHERE %s in ( ? )) ;",
                            tableName, entityType.getPrimaryKey().getAlias(), tableName, accordColumn);
                    WfDBUtils.executeBatchDeleteByIn(langSql, params, 500, true);
                }
                // The main-table delete runs after the language-table delete, and 500 is passed as
                // the batch size for splitting params into IN lists.
                WfDBUtils.executeBatchDeleteByIn(sql, params, 500, true);
                
            } catch (Exception e) {
                // Errors are logged with the full stack trace, the transaction is marked for
                // rollback, and a WFEngineException is rethrown, so the caller's cleanup stops.
                log.error("deleteData is error, errorinfo is :" + WfUtils.getExceptionStacktrace(e));
                tx.markRollback();
                throw new WFEngineException(e, WFErrorCode.executeCleanerException(), e.getMessage());
            } finally {
                tx.close();
            }
            
        } else {
            DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter(accordFeild, "in", params)});
        }
    }
    
    private void deleteLogData(String relaEntityNumber, String relaField, List<Object> pks) {
        
        // Deletes log-form records matching relaField in pks through the log ORM.
        LogORM.create().delete(relaEntityNumber, new QFilter[] {new QFilter(relaField, "in", pks)});
    }
    
}
