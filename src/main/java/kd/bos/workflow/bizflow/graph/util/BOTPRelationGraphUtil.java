/*
 * Builds the tree of bill relations shown in a business-flow graph around one bill.
 * getBillRelations walks BOTP tracker links down from the bill and up through its sources,
 * creating BillRelation nodes. A shared BOTPRelationParamData caps the depth and the per-depth
 * node count, and each upward branch gets a copy of the starting node. It then indexes every node
 * by unique key and by entity, and can add voucher nodes and custom-relation flags. Through those
 * indexes it fills in bill numbers and workflow activity ids, then merges roots that share a key
 * and pads shallower roots with virtual nodes so all roots reach the same depth.
 */
package kd.bos.workflow.bizflow.graph.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BOTPRelationGraphUtil {

    /**
     * Entity number given to voucher nodes added from the DAP voucher query; also the
     * entityBillMap key under which their ids are collected.
     */
    private static final String ENTITYNUMBER_VOUCHER = "gl_voucher";

    /**
     * Only static methods; no instances.
     */
    private BOTPRelationGraphUtil() {

    }

    private static Log log = LogFactory.getLog(BOTPRelationGraphUtil.class);

    /**
     * Builds only the BOTP tracker graph, without DAP vouchers or custom-relation flags.
     */
    public static List<BillRelation> getBillRelations(String entityNumber, String businessKey, StringBuilder tip) {
        return getBillRelations(entityNumber, businessKey, tip, false);
    }

    /**
     * Returns the root nodes of the graph and appends to tip any message left when the level
     * limits cut the graph short.
     */
    public static List<BillRelation> getBillRelations(String entityNumber, String businessKey, StringBuilder tip,
        boolean loadOtherRelations) {
        // businessKey must be a decimal long; Long.valueOf throws NumberFormatException otherwise.
        Long billId = Long.valueOf(businessKey);
        Long[] billIds = {billId};
        List<BillRelation> roots = new ArrayList<>(16);
        // Unique key to every node instance for that bill. One key can hold several instances
        // because the upward pass attaches copies of the current node, so later setters update all
        // of them.
        Map<String, List<BillRelation>> relationMap = new HashMap<>(16);
        // Entity number to the business keys of its bills in the graph; drives the per-entity
        // lookups for bill numbers, vouchers and custom relations.
        Map<String, Set<String>> entityBillMap = new HashMap<>(16);

        // Holds the per-bill levels, per-level counts and limits used by checkOverload, the entity
        // name cache passed to createBillRelation, and the truncation tip.
        BOTPRelationParamData paramData = new BOTPRelationParamData();
        BillRelation current = createBillRelation(entityNumber, businessKey, paramData.getEntityMap());

        Map<Long, BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, billIds, false);
        Map<Long, BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, billIds, false);
        // Caches table definitions by main table id across the downward and upward passes, so each
        // table is loaded once.
        Map<Long, TableDefine> tableDefineMap = new HashMap<>();
        // The downward pass seeds the current bill at level 0, so its targets start at level 1.
        if (downNodes != null && !downNodes.isEmpty()) {
            BFRowLinkDownNode linkDownNode = downNodes.get(billId);
            paramData.setBillLevel(current.getUniqueKey(), 0);
            paramData.increaseLevelCount(0);
            initBillRelation(linkDownNode, current, paramData, tableDefineMap);
        }
        if (upNodes != null && !upNodes.isEmpty()) {
            BFRowLinkUpNode linkUpNode = upNodes.get(billId);
            // Level bookkeeping restarts before the upward pass, so ancestors are numbered from
            // the current bill outward just as descendants were.
            paramData.clearLevelMap();
            paramData.setBillLevel(current.getUniqueKey(), 0);
            paramData.increaseLevelCount(0);
            // Each source bill becomes a parent over a copy of current, and the top of each source
            // chain goes into roots; current itself is not added there.
            initBillRelation(linkUpNode, current, roots, paramData, tableDefineMap);
        } else {
            roots.add(current);
        }
        // 初始化辅助数据
        initAssistMapDatas(relationMap, entityBillMap, roots);
        // Each optional step has its own try/catch. A failing DAP or custom-relation query is only
        // logged, and the BOTP graph is still returned.
        if (loadOtherRelations) {
            log.info(String.format("load DAP relation. entityNumber: %s, businessKey: %s", entityNumber, businessKey));
            try {
                initDAPRelations(relationMap, entityBillMap, paramData);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            try {
                initCardCustomRelation(relationMap, entityBillMap);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        // Runs after the DAP step so voucher nodes, registered in both maps there, also receive
        // bill numbers and activity ids.
        setBillRelationBillNo(relationMap, entityBillMap);
        setBillRelationActInstId(relationMap, entityBillMap);
        // The tip is set only by checkOverload when a level limit was hit.
        if (paramData.getTip() != null) {
            tip.append(paramData.getTip());
        }
        // Several roots can share a unique key when one ancestor is reached through different
        // source chains; merging folds them together before depths are equalised.
        if (roots.size() > 1) {
            return checkAndReplenishVirtualNode(getMergedRoots(roots));
        } else {
            return roots;
        }
    }

    /**
     * Flags every node whose entity appears as source or target in an enabled bill relation model
     * of a type other than botp or dap.
     */
    private static void initCardCustomRelation(Map<String, List<BillRelation>> relationMap,
        Map<String, Set<String>> entityBillMap) {
        Set<String> entityNumbers = entityBillMap.keySet();
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = workflowService.getRepositoryService();
        // Enabled models, excluding botp and dap types, whose source or target entity is any
        // entity in the graph.
        QFilter[] filters =
            {new QFilter("enable", "=", true), new QFilter("relationtype", "not in", new String[] {"botp", "dap"}),
                new QFilter("srcbill", "in", entityNumbers).or(new QFilter("targetbill", "in", entityNumbers))};
        String fields = String.format("%s,%s", "srcbill", "targetbill");
        List<BillRelationModelEntity> relationModels =
            service.findEntitiesByFilters("bpm_billrelationmodel", filters, fields, null);
        if (relationModels.isEmpty()) {
            return;
        }
        // Collects both ends of each model, since an entity counts whether it is the source or the
        // target.
        Set<String> hasCustomRelationEntities = new HashSet<>(relationModels.size());
        for (BillRelationModelEntity relationModel : relationModels) {
            hasCustomRelationEntities.add(relationModel.getSrcbill());
            hasCustomRelationEntities.add(relationModel.getTargetbill());
        }
        for (Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> ids = entry.getValue();
            if (!hasCustomRelationEntities.contains(entity)) {
                continue;
            }
            for (String id : ids) {
                // Sets the flag on every instance of the bill, including copies from the upward
                // pass.
                List<BillRelation> rels = relationMap.get(BizFlowGraphUtil.getUniqueKey(entity, id));
                for (BillRelation rel : rels) {
                    rel.setHasCustomRelation(true);
                }
            }
        }
    }

    /**
     * LinkedHashMap keeps roots in first-seen order. The first instance for a key survives, and
     * later instances with the same key are merged into it.
     */
    private static List<BillRelation> getMergedRoots(List<BillRelation> roots) {
        Map<String, BillRelation> map = new LinkedHashMap<>(roots.size());
        for (BillRelation root : roots) {
            String id = root.getUniqueKey();
            BillRelation relation = map.get(id);
            if (relation == null) {
                relation = root;
                map.put(id, relation);
            } else {
                mergeBillRelation(relation, root);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Folds another's subtree into relation, matching targets by unique key. For targets {B,C} and
     * {C,D}, C is merged recursively and D is appended, giving {B,C,D}. If either list is empty
     * nothing is merged, so another's targets are not copied onto a leaf.
     */
    private static void mergeBillRelation(BillRelation relation, BillRelation another) {
        List<BillRelation> targets = relation.getTargets();
        List<BillRelation> anotherTargets = another.getTargets();
        if (targets.isEmpty() || anotherTargets.isEmpty()) {
            return;
        }

        // The maps are built before any target is appended, so the intersection and difference
        // below see only the original targets.
        Map<String, BillRelation> relationTgtsMap = new HashMap<>(targets.size());
        for (BillRelation target : targets) {
            relationTgtsMap.put(target.getUniqueKey(), target);
        }
        Map<String, BillRelation> anotherTgtsMap = new HashMap<>(anotherTargets.size());
        for (BillRelation target : anotherTargets) {
            anotherTgtsMap.put(target.getUniqueKey(), target);
        }
        // 交集，需要递归merge
        Set<String> keys = Sets.intersection(relationTgtsMap.keySet(), anotherTgtsMap.keySet());
        if (!keys.isEmpty()) {
            for (String key : keys) {
                mergeBillRelation(relationTgtsMap.get(key), anotherTgtsMap.get(key));
            }
        }
        // 差集，直接加入
        Set<String> difference = Sets.difference(anotherTgtsMap.keySet(), relationTgtsMap.keySet());
        if (!difference.isEmpty()) {
            for (String key : difference) {
                targets.add(anotherTgtsMap.get(key));
            }
        }
    }

    /**
     * Adds voucher nodes as targets of bills whose entity can build vouchers. The voucher ids are
     * registered in both index maps so later steps cover them.
     */
    private static void initDAPRelations(Map<String, List<BillRelation>> relationMap, Map<String, Set<String>> entityBillMap,
        BOTPRelationParamData paramData) {
        // 凭证
        Set<String> vouchers = entityBillMap.get(ENTITYNUMBER_VOUCHER);
        // Starts a fresh set when the graph has no vouchers yet; it is stored back under the
        // voucher entity after the loop.
        if (vouchers == null) {
            vouchers = new HashSet<>(16);
        }
        // 支持根据单据生成凭证的单据
        Set<String> entityNumbers =
            (Set<String>)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getCanBuildVoucherBillNames");
        log.info(String.format("invoke fi-ai-DapQueryDataService-getCanBuildVoucherBillNames: %s", entityNumbers));
        for (Entry<String, Set<String>> entityEntry : entityBillMap.entrySet()) {
            String entityNumber = entityEntry.getKey();
            // Skips entities that cannot build vouchers and entities with no bills.
            if (!entityNumbers.contains(entityNumber) || entityEntry.getValue().isEmpty()) {
                continue;
            }
            // Business keys are held as strings in the graph but the voucher query takes Long ids.
            List<Long> businessKeys = BizFlowUtil.getLongBusinessKeys(entityEntry.getValue());
            Set<Long> ids = new HashSet<>(businessKeys.size());
            ids.addAll(businessKeys);
            // Result maps each bill id to the ids of vouchers generated from it.
            Map<Long, Set<Long>> ret =
                (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getVoucherInfofromBill",
                    new Object[] {entityNumber, ids});
            if (ret == null || ret.isEmpty()) {
                continue;
            }
            log.info(String.format("invoke fi-ai-DapQueryDataService-getVoucherInfo: %s", ret.size()));
            for (Entry<Long, Set<Long>> entry : ret.entrySet()) {
                Long businessKey = entry.getKey();
                // All node instances of this bill; each one gets the same voucher targets.
                List<BillRelation> relations = relationMap.get(BizFlowGraphUtil.getUniqueKey(entityNumber, String.valueOf(businessKey)));
                Set<Long> voucherIds = entry.getValue();
                List<BillRelation> voucherRels = new ArrayList<>(voucherIds.size());
                for (Long id : voucherIds) {
                    // 创建凭证的关系记录
                    String voucherId = String.valueOf(id);
                    // A new node is created per bill and voucher pair, so a voucher shared by two
                    // bills appears as two nodes under the same key in relationMap.
                    BillRelation voucher = createBillRelation(ENTITYNUMBER_VOUCHER, voucherId, paramData.getEntityMap());
                    String uniqueKey = BizFlowGraphUtil.getUniqueKey(ENTITYNUMBER_VOUCHER, voucherId);
                    // The voucher key is added to relationMap here because initAssistMapDatas has
                    // already run.
                    List<BillRelation> rels = relationMap.get(uniqueKey);
                    if (rels == null) {
                        rels = new ArrayList<>();
                        relationMap.put(uniqueKey, rels);
                    }
                    rels.add(voucher);
                    voucherRels.add(voucher);
                    vouchers.add(voucherId);
                }
                // The same voucher node instances are shared as targets by every copy of the bill.
                for (BillRelation relation : relations) {
                    relation.getTargets().addAll(voucherRels);
                }
            }
        }
        entityBillMap.put(ENTITYNUMBER_VOUCHER, vouchers);
    }

    /**
     * Pads roots shallower than the deepest one with chains of virtual nodes so all roots have
     * equal depth. With maximum depth 4, a root of depth 2 gets len 2: a virtual root, one more
     * virtual node, then the original root, giving depth 4.
     */
    private static List<BillRelation> checkAndReplenishVirtualNode(List<BillRelation> roots) {
        int size = roots.size();
        List<Integer> levels = new ArrayList<>(size);
        for (BillRelation root : roots) {
            levels.add(getLevel(root));
        }
        List<Integer> oriLevels = new ArrayList<>(size);
        oriLevels.addAll(levels);
        Collections.sort(levels);
        int maxLevel = levels.get(size - 1);
        // Every root already has the same depth, so the list is returned unchanged.
        if (levels.get(0) == maxLevel) {
            return roots;
        }
        List<BillRelation> datas = new ArrayList<>(size);
        // Virtual keys come from the current time, incremented per node, so the keys are distinct
        // within one call.
        long base = System.currentTimeMillis();
        // The first root with maximum depth is kept as is. Any other root at maximum depth gets
        // len 0 and is also kept as is.
        int index = oriLevels.indexOf(maxLevel);
        for (int i = 0; i < size; i++) {
            BillRelation root = roots.get(i);
            if (i == index) {
                datas.add(root);
            } else {
                int len = maxLevel - oriLevels.get(i);
                if (len > 0) {
                    BillRelation prev = null;
                    BillRelation temp = null;
                    BillRelation newRoot = new BillRelation();
                    newRoot.setVirtual(true);
                    // Virtual nodes carry only a key and the virtual flag; they have no entity or
                    // business key.
                    newRoot.setUniqueKey(String.valueOf(base++));
                    datas.add(newRoot);
                    prev = newRoot;
                    for (int j = 1; j < len; j++) {
                        temp = new BillRelation();
                        temp.setVirtual(true);
                        temp.setUniqueKey(String.valueOf(base++));
                        prev.getTargets().add(temp);
                        prev = temp;
                    }
                    prev.getTargets().add(root);
                } else {
                    datas.add(root);
                }
            }
        }
        return datas;
    }

    /**
     * Depth of the subtree, counting nodes: a leaf is 1, and a chain A→B→C gives 3. The largest
     * child depth is taken after sorting and then 1 is added.
     */
    private static int getLevel(BillRelation relation) {
        List<BillRelation> targets = relation.getTargets();
        if (targets.isEmpty()) {
            return 1;
        } else {
            List<Integer> levels = new ArrayList<>(targets.size());
            for (BillRelation target : targets) {
                levels.add(getLevel(target));
            }
            if (levels.size() > 1) {
                Collections.sort(levels);
            }
            return levels.get(levels.size() - 1) + 1;
        }
    }

    /**
     * Looks up bill numbers per entity through BizFlowGraphUtil and writes them onto every node
     * instance of each bill.
     */
    private static void setBillRelationBillNo(Map<String, List<BillRelation>> relationMap,
        Map<String, Set<String>> entityBillMap) {
        Set<String> entityNumbers = entityBillMap.keySet();
        Map<String, String> fieldMap = new HashMap<>(entityNumbers.size());
        // Fills fieldMap with the bill-number field name of each entity.
        BizFlowGraphUtil.initEntityBillNoField(fieldMap, entityNumbers);
        for (Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entityNumber = entry.getKey();
            Set<String> billIds = entry.getValue();
            String billNoField = fieldMap.get(entityNumber);
            Map<String, String> billNoMap = new HashMap<>(billIds.size());
            // The keys of billNoMap are used as relationMap keys, so they are unique keys built
            // from entity and bill id.
            BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
            for (Entry<String, String> billEntry : billNoMap.entrySet()) {
                String uniqueKey = billEntry.getKey();
                List<BillRelation> relations = relationMap.get(uniqueKey);
                if (relations == null || relations.isEmpty()) {
                    continue;
                }
                for (BillRelation relation : relations) {
                    relation.setBillNo(billEntry.getValue());
                }
            }
        }
    }

    /**
     * Business keys from all entities are pooled into one query, and results are matched back by
     * unique key. Keys that match no node are skipped.
     */
    private static void setBillRelationActInstId(Map<String, List<BillRelation>> relationMap,
        Map<String, Set<String>> entityBillMap) {
        Set<String> businessKeys = new HashSet<>(16);
        for (Set<String> ids : entityBillMap.values()) {
            businessKeys.addAll(ids);
        }
        Map<String, Long> actInstMap = getActInstMap(businessKeys);
        if (actInstMap == null || actInstMap.isEmpty()) {
            return;
        }
        for (Entry<String, Long> entry : actInstMap.entrySet()) {
            String uniqueKey = entry.getKey();
            Long actInstId = entry.getValue();
            List<BillRelation> relations = relationMap.get(uniqueKey);
            if (relations == null || relations.isEmpty()) {
                continue;
            }
            for (BillRelation relation : relations) {
                relation.setActivityInstId(actInstId);
            }
        }
    }

    /**
     * Finds a workflow activity instance id per unique key from up to three sources, stopping at
     * the first that yields rows. It returns null when none of them finds anything.
     */
    private static Map<String, Long> getActInstMap(Set<String> businessKeys) {
        Map<String, Long> actInstMap = null;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = wfService.getRepositoryService();
        HistoryService hiService = wfService.getHistoryService();
        QFilter[] filters = new QFilter[] {new QFilter("businessKey", "in", businessKeys)};
        String fields = String.format("%s,%s,%s", "businesskey", "actinstid", "entitynumber");
        String orderBy = String.format("%s ASC", "businesskey");
        List<CirculateRelationEntity> relations =
            service.findEntitiesByFilters("wf_circulaterelation", filters, fields, orderBy);
        // When circulate relations exist, their activity ids are used and the history tables are
        // not queried.
        if (!relations.isEmpty()) {
            actInstMap = new HashMap<>(relations.size());
            for (CirculateRelationEntity relation : relations) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey()),
                    relation.getActInstId());
            }
            return actInstMap;
        }

        fields = String.format("%s,%s,%s,%s", "id", "businessKey", "createDate", "entitynumber");
        // Ascending createDate means later rows overwrite earlier ones for the same key, so the
        // latest start-signal activity wins.
        orderBy = String.format("%s ASC", "createDate");
        List<HistoricActivityInstanceEntity> entities =
            hiService.getHistoricActivityByBusinessKeysAndActType(businessKeys, "StartSignalEvent", fields, orderBy);
        if (!entities.isEmpty()) {
            actInstMap = new HashMap<>(entities.size());
            for (HistoricActivityInstanceEntity entity : entities) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(entity.getEntityNumber(), entity.getBusinessKey()), entity.getId());
            }
        } else {
            // Last fallback: finds historic processes by business key, then their start-signal
            // activities by process id.
            filters = new QFilter[] {new QFilter("businessKey", "in", businessKeys)};
            List<HistoricProcessInstanceEntity> processes =
                service.findEntitiesByFilters("wf_hiprocinst", filters, fields, null);
            if (!processes.isEmpty()) {
                // Maps process id back to business key so each activity can be keyed by its bill.
                Map<Long, String> procBillMap = new HashMap<>(processes.size());
                for (HistoricProcessInstanceEntity process : processes) {
                    procBillMap.put(process.getId(), process.getBusinessKey());
                }
                // Keeps processInstanceId in the fields because the business key is recovered
                // through it.
                fields = String.format("%s,%s,%s,%s", "id", "processInstanceId", "createDate", "entitynumber");
                List<HistoricActivityInstanceEntity> actInsts =
                    hiService.getHistoricActivityByActivityType(procBillMap.keySet(), "StartSignalEvent", fields, orderBy);
                if (!actInsts.isEmpty()) {
                    actInstMap = new HashMap<>(actInsts.size());
                    for (HistoricActivityInstanceEntity actInst : actInsts) {
                        String businessKey = procBillMap.get(actInst.getProcessInstanceId());
                        actInstMap.put(BizFlowGraphUtil.getUniqueKey(actInst.getEntityNumber(), businessKey), actInst.getId());
                    }
                }
            }
        }
        return actInstMap;
    }

    /**
     * Depth-first walk that registers every node reachable from the given relations in both index
     * maps.
     */
    private static void initAssistMapDatas(Map<String, List<BillRelation>> relationMap, Map<String, Set<String>> entityBillMap,
        List<BillRelation> relations) {
        for (BillRelation relation : relations) {
            initAssistMapData(relationMap, entityBillMap, relation);
            initAssistMapDatas(relationMap, entityBillMap, relation.getTargets());
        }
    }

    private static void initAssistMapData(Map<String, List<BillRelation>> relationMap, Map<String, Set<String>> entityBillMap,
        BillRelation relation) {
        String uniqueKey = relation.getUniqueKey();
        String entityNumber = relation.getEntityNumber();
        List<BillRelation> relations = relationMap.get(uniqueKey);
        if (relations == null) {
            relations = new ArrayList<>();
            relationMap.put(uniqueKey, relations);
        }
        // Every instance is appended, so copies of one bill collect under a single key.
        relations.add(relation);
        Set<String> billIds = entityBillMap.get(entityNumber);
        if (billIds == null) {
            billIds = new HashSet<>();
            entityBillMap.put(entityNumber, billIds);
        }
        // entityBillMap holds each business key once per entity, since its values are sets.
        billIds.add(relation.getBusinessKey());
    }

    /**
     * Adds one child per distinct downstream bill under current and recurses into it. Recursion is
     * bounded because checkOverload refuses any level above the maximum.
     */
    private static void initBillRelation(BFRowLinkDownNode linkDownNode, BillRelation current, BOTPRelationParamData paramData,
        Map<Long, TableDefine> tableDefineMap) {
        TableDefine tableDefine = null;
        BillRelation child = null;
        // Target nodes are keyed by row id, so several rows of one downstream bill appear as
        // separate entries.
        Map<BFRowId, BFRowLinkDownNode> tNodes = linkDownNode.getTNodes();
        Set<String> billIds = new HashSet<>(tNodes.size());
        for (Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
            BFRowId row = entry.getKey();
            String businessKey = String.valueOf(row.getBillId());
            // Only the first row of each bill id under this parent creates a child; later rows of
            // the same bill are skipped.
            if (!billIds.add(businessKey)) {
                continue;
            }
            tableDefine = getTableDefine(row.getMainTableId(), tableDefineMap);
            // Once a limit is reached the loop stops, and the remaining siblings of this parent
            // are dropped.
            if (checkOverload(paramData, current, BizFlowGraphUtil.getUniqueKey(tableDefine.getEntityNumber(), businessKey))) {
                break;
            }
            child = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
            current.getTargets().add(child);
            initBillRelation(entry.getValue(), child, paramData, tableDefineMap);
        }
    }

    /**
     * Upward counterpart: each distinct source bill becomes a parent holding a copy of current.
     * The return value is null when no parent was created here, which tells the caller its own
     * node is a chain top to put in roots. A non-null value means the chain top was already added
     * deeper.
     */
    private static BillRelation initBillRelation(BFRowLinkUpNode linkUpNode, BillRelation current, List<BillRelation> roots,
        BOTPRelationParamData paramData, Map<Long, TableDefine> tableDefineMap) {
        TableDefine tableDefine = null;
        BillRelation root = null;
        BillRelation parent = null;
        BillRelation clone = null;
        Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
        Set<String> billIds = new HashSet<>(sNodes.size());
        for (Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            BFRowId row = entry.getKey();
            String businessKey = String.valueOf(row.getBillId());
            if (!billIds.add(businessKey)) {
                continue;
            }
            // The entity number comes from the row's main table definition; the row itself carries
            // only ids.
            tableDefine = getTableDefine(row.getMainTableId(), tableDefineMap);
            if (checkOverload(paramData, current, BizFlowGraphUtil.getUniqueKey(tableDefine.getEntityNumber(), businessKey))) {
                break;
            }
            root = parent = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
            // 拷贝取下阶的节点
            clone = current.copy();
            parent.getTargets().add(clone);
            // The recursion climbs from the new parent toward its own sources.
            parent = initBillRelation(entry.getValue(), parent, roots, paramData, tableDefineMap);
            if (parent != null) {
                root = parent;
            } else {
                // The source has no sources of its own, or they were all cut off by the limit, so
                // it is the top of a chain.
                roots.add(root);
            }
        }
        return root;
    }

    /**
     * Returns true when placing uniqueKey one level below current would exceed the maximum depth
     * or fill that level's quota, and records the tip. For example, with maximum level 3 and
     * current at level 3, the candidate level 4 is rejected. Otherwise it records the level and
     * counts the node.
     */
    private static boolean checkOverload(BOTPRelationParamData paramData, BillRelation current, String uniqueKey) {
        int prevLevel = paramData.getBillLevel(current.getUniqueKey());
        int level = prevLevel + 1;
        if (level > paramData.getMaxLevel() || paramData.getLevelCount(level) >= paramData.getLevelMaxCount()) {
            paramData.setTip(ResManager.loadKDString("数据量已超过最大限制，仅展示部分数据。", "BOTPRelationGraphUtil_1", "bos-wf-engine"));
            return true;
        }
        // Recording the child's level lets its own children be placed one level further on.
        paramData.setBillLevel(uniqueKey, level);
        paramData.increaseLevelCount(level);
        return false;
    }

    /**
     * Builds a plain graph node. The entity display name is resolved through the shared entity
     * map.
     */
    private static BillRelation createBillRelation(String entityNumber, String businessKey, Map<String, String> entityMap) {
        BillRelation data = new BillRelation();
        data.setEntityNumber(entityNumber);
        data.setBusinessKey(businessKey);
        data.setUniqueKey(entityNumber, businessKey);
        data.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
        // Every tracked bill node is marked complete; virtual nodes never go through this path.
        data.setStatus("complete");
        return data;
    }

    /**
     * Returns the table definition for a main table id, loading it once and then serving it from
     * tableDefineMap.
     */
    private static TableDefine getTableDefine(Long mainTableId, Map<Long, TableDefine> tableDefineMap) {
        TableDefine tableDefine = tableDefineMap.get(mainTableId);
        if (tableDefine == null) {
            tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
            tableDefineMap.put(mainTableId, tableDefine);
        }
        return tableDefine;
    }
}
