/*
 * Compacts the history of finished approval and business flows: for the given process instance ids
 * it reads the historic process rows and builds one compact entity per instance. For each source
 * entity in the mapping, it serialises that entity's rows for each instance to a JSON string and
 * stores it in a property of the instance's compact entity, then deletes those source rows.
 * `execute` only guards against an empty id list and delegates to `saveCompactDatas`. That method
 * narrows the shared `procInstIds` field to the instances actually found before
 * `completeCompactPropertys` and `groupByProcInstId` read it. Source rows are deleted inside the
 * loop, and the compact entities are inserted only afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * <h3> 功能描述：精简流程实例数据</h3>
 */
public class CompactFinishProcDatasCmd implements Command<Void> {

    /**
     * Ids to compact; `saveCompactDatas` overwrites it with only the AuditFlow/BizFlow ids it
     * found, and every later query, delete and map sizing uses that narrowed list.
     */
    private List<Long> procInstIds;
    /**
     * Maps a source entity number to the property of `wf_historicproccompact` that receives its
     * serialised rows; it is static, so every command instance iterates the same map, and
     * `getCompactEntitys` hands out this same map object.
     */
    private static final Map<String, String> compactEntityMap = new HashMap<>(16);
    static {
        compactEntityMap.put("wf_hiactinst", "actinfo");
    }
    /**
     * Returns null for an entity number that is not mapped.
     */
    public static String getCompactPropertyName(String entityNumber) {
        return compactEntityMap.get(entityNumber);
    }
    public static Map<String, String> getCompactEntitys() {
        return compactEntityMap;
    }
    public CompactFinishProcDatasCmd(List<Long> procInstIds) {
        this.procInstIds = procInstIds;
    }
    /**
     * Wraps one id in a one-element list, so a null id still yields a non-empty list and passes
     * the guard in `execute`.
     */
    public CompactFinishProcDatasCmd(Long procInstId) {
        this.procInstIds = new ArrayList<>(1);
        this.procInstIds.add(procInstId);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty id list writes and deletes nothing.
        if (WfUtils.isEmptyForCollection(procInstIds)) {
            return null;
        }

        //复制数据至新表中
        saveCompactDatas(commandContext);

        return null;
    }

    private void saveCompactDatas(CommandContext commandContext) {
        HistoricProcCompactEntityManager compactManager = commandContext.getHistoricProcCompactEntityManager();
        // These are exactly the fields `initCompactEntitys` copies onto each compact entity.
        String feilds = "processDefinitionId,processInstanceId,businessKey,billno,entitynumber,processtype,biztraceno";
        // Only AuditFlow and BizFlow instances get a compact row, so only their source rows are
        // read, related and deleted below; the rows of other process types are left as they are.
        QFilter[] filters = new QFilter[] {new QFilter("processInstanceId","in",procInstIds)
                , new QFilter("processtype", "in", new String[] {ProcessType.AuditFlow.name(),ProcessType.BizFlow.name()})};
        List<HistoricProcessInstanceEntity> procInstList = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters, feilds, null);
        // When none of the ids is an AuditFlow or BizFlow instance, nothing is compacted or
        // deleted.
        if (WfUtils.isEmptyForCollection(procInstList)) {
            return;
        }
        // Example: ids [1, 2, 3] where 2 is another process type become [1, 3], so instance 2's
        // activity rows are neither serialised nor deleted.
        procInstIds = new ArrayList<>(procInstList.size());
        for (HistoricProcessInstanceEntity hiProc : procInstList) {
            procInstIds.add(hiProc.getProcessInstanceId());
        }
        List<HistoricProcCompactEntity> compactEntitys = initCompactEntitys(compactManager,procInstList);
        // Must run before the inserts below, because the inserted entities carry the JSON this
        // step sets.
        completeCompactPropertys(commandContext,compactEntitys);
        for (HistoricProcCompactEntity compactEntity : compactEntitys) {
            compactManager.insert(compactEntity);
        }
    }

    /**
     * Creates the entities in memory only, one per historic instance with the same identifying
     * fields and a creation date of now; nothing is persisted here.
     */
    private List<HistoricProcCompactEntity> initCompactEntitys(HistoricProcCompactEntityManager compactManager, List<HistoricProcessInstanceEntity> procInstList) {
        List<HistoricProcCompactEntity> compactEntitys = new ArrayList<>(procInstList.size());
        for (HistoricProcessInstanceEntity hiProc : procInstList) {
            HistoricProcCompactEntity compactEntity = compactManager.create();
            compactEntity.setProcessDefinitionId(hiProc.getProcessDefinitionId());
            compactEntity.setProcessInstanceId(hiProc.getProcessInstanceId());
            compactEntity.setBusinessKey(hiProc.getBusinessKey());
            compactEntity.setEntityNumber(hiProc.getEntitynumber());
            compactEntity.setBillNo(hiProc.getBillNo());
            compactEntity.setProcessType(hiProc.getProcessType());
            compactEntity.setBizTraceNo(hiProc.getBizTraceNo());
            compactEntity.setCreateDate(WfUtils.now());
            compactEntitys.add(compactEntity);
        }
        return compactEntitys;
    }

    //目前只支持wf相关实体
    private void completeCompactPropertys(CommandContext commandContext, List<HistoricProcCompactEntity> compactEntitys) {
        // Field names of the compact entity type, used below to skip a mapping whose target
        // property does not exist; the names are lowercased before lookup.
        Set<String> zipEntityPropertys = EntityMetadataCache.getDataEntityType("wf_historicproccompact").getFields().keySet();
        // A single binder serves every mapped entity; only its JSON serializer is used.
        CollectionBinder binder = new CollectionBinder();
        for (Map.Entry<String, String> zipPropertyNameEntry : compactEntityMap.entrySet()) {
            String entityNumber = zipPropertyNameEntry.getKey();
            String zipPropertyName = zipPropertyNameEntry.getValue();
            if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(zipPropertyName)) {
                continue;
            }

            Set<String> entityPropertys = EntityMetadataCache.getDataEntityType(entityNumber).getFields().keySet();
            AbstractEntityManager manager = commandContext.getEntityManagerByEntityNumber(entityNumber);
            // A mapping is skipped, and its source rows are kept, when no manager exists for the
            // entity number, the compact type lacks the target property, or the source type has no
            // process instance id field.
            if (manager == null || !zipEntityPropertys.contains(zipPropertyName.toLowerCase()) || !entityPropertys.contains(getPropertyNameOfProcInstId(entityNumber).toLowerCase())) {
                continue;
            }

            // Loads the rows of all retained instances in one query; the same filter is later used
            // to delete them.
            List<Entity> entityList = manager.findByQueryFilters(new QFilter[] {new QFilter(getPropertyNameOfProcInstId(entityNumber), "in", procInstIds)});
            if (WfUtils.isEmptyForCollection(entityList)) {
                continue;
            }
            // Splits the loaded rows so each compact entity receives only its own instance's rows.
            Map<Long, List<DynamicObject>> compactMap = groupByProcInstId(entityNumber, entityList);
            //1、流转历史数据补充到compactEntitys
            for (HistoricProcCompactEntity compactEntity : compactEntitys) {
                DynamicObject compactEntityDyn = compactEntity.getDynamicObject();
                // A fresh collection per compact entity keeps one instance's rows out of another's
                // JSON.
                CollectionSerialize collectionSerialize = new CollectionSerialize();
                List<DynamicObject> dyns = compactMap.get(compactEntity.getProcessInstanceId());
                // An instance with no rows of this entity leaves the property unset instead of
                // storing an empty collection.
                if (dyns != null) {
                    collectionSerialize.addDynamicObjects(dyns);
                    String jsonStr = binder.getDcJsonSerializer().serializeToString(collectionSerialize, null);
                    compactEntityDyn.set(zipPropertyName, jsonStr);
                }
            }

            //2、备份日志数据，用于后续定时删除日志
            if ("wf_hiactinst".equals(entityNumber)) {
                // The relation rows are written from the in-memory list before the delete below
                // removes the source rows.
                saveReleEntityInfos(commandContext, entityList);
            }

            //3、删除源数据
            manager.deleteByFilters(new QFilter[] {new QFilter(getPropertyNameOfProcInstId(entityNumber), "in", procInstIds)});
        }
    }

    /**
     * Inserts one relation row per distinct (processInstanceId, entitynumber, businessKey) among
     * the given rows. Example: three activity rows of instance 7 for the same bill give one
     * relation row. Deduplication uses a set local to this call only, so relation rows written by
     * earlier runs are not checked.
     */
    private void saveReleEntityInfos(CommandContext commandContext, List<Entity> entityList) {
        HistoricCompactRelaEntityManager compactRelaManager = commandContext.getHistoricCompactRelaEntityManager();
        Set<String> releEntityInfos = new HashSet<>(entityList.size());
        for (Entity entity : entityList) {
            DynamicObject actDyn = entity.getDynamicObject();
            //去重
            String releEntityInfo = String.format("%s.%s.%s", actDyn.getLong("processInstanceId"), actDyn.getString("entitynumber"), actDyn.getString("businessKey"));
            if (!releEntityInfos.contains(releEntityInfo)) {
                HistoricCompactRelaEntity relaEntity = compactRelaManager.create();
                relaEntity.setProcessInstanceId(actDyn.getLong("processInstanceId"));
                relaEntity.setEntityNumber(actDyn.getString("entitynumber"));
                relaEntity.setBusinesskey(actDyn.getString("businessKey"));
                compactRelaManager.insert(relaEntity);
            }
            releEntityInfos.add(releEntityInfo);
        }
    }

    private Map<Long, List<DynamicObject>> groupByProcInstId(String entityNumber, List<Entity> entityList) {
        // Keys are process instance ids, and each list keeps the rows in query order.
        Map<Long, List<DynamicObject>> compactMap = new HashMap<>(procInstIds.size());
        for (Entity entity : entityList) {
            DynamicObject compactDyn = entity.getDynamicObject();
            Long procInstId = compactDyn.getLong(getPropertyNameOfProcInstId(entityNumber));
            List<DynamicObject> compactDynList = compactMap.get(procInstId);
            if (compactDynList == null) {
                compactDynList = new ArrayList<>(10);
                compactMap.put(procInstId, compactDynList);
            }
            compactDynList.add(compactDyn);
        }
        return compactMap;
    }
    /**
     * Returns `processInstanceId` whatever entity number is passed.
     */
    private String getPropertyNameOfProcInstId(String entityNumber) {
        return "processInstanceId";
    }
}
