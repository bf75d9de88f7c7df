/*
 * Sorts a batch of business records into withdraw categories and returns a map from category name
 * to a list of primary keys. If the workflow cache shows nothing in progress for the entity, every
 * key is returned as not in process. Otherwise executions are queried in groups of 100 keys. Each
 * key is placed as not started, BizFlow-only, withdrawable, withdrawable by abandoning the
 * process, or blocked with a cause. Child-process rows are resolved later through their parent
 * execution. Unstarted keys are then checked against the starting-process cache, timer jobs,
 * dead-letter jobs and job records, and job ids found are written to WfCacheHelper.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 判断流程实例能否撤回
 *
 */
public class CanWithdrawTaskCmd implements Command<Map<String, List<String>>>, Serializable {

    private static Log logger = LogFactory.getLog(CanWithdrawTaskCmd.class);

    private static final long serialVersionUID = 3892395658852847628L;

    /**
     * Records to classify. Each helper reads objs[0] for the entity name or DB route, so that one
     * record's entity is used for the whole batch.
     */
    private DynamicObject[] objs;
    /**
     * Name passed to DB.queryDataSet for the grouped execution queries in execute.
     */
    private static final String WFWITHDRAW = "wf.withdraw";

    public CanWithdrawTaskCmd(DynamicObject[] objs) {
        this.objs = objs;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        // 是否能够撤回, 能否通过执行表流程校验
        // 删除数据,流程实例未启动,异步任务
        Map<String, List<String>> ret = new HashMap<>(4);
        // Null or empty input returns an empty map with no keys at all, not a map of empty lists.
        if (objs == null || objs.length == 0) {
            return ret;
        }
        //所有待撤回业务表数据主键
        List<String> allUnsubmitPks = new ArrayList<>(objs.length);
        //分组后的主键查询参数
        List<List<String>> pksQuerySet = new ArrayList<>(objs.length);
        // 分组业务主键
        List<String> group = new ArrayList<>(100);
        // Keys are collected twice: once in full, and once in groups of 100 for the IN queries.
        // For example, 250 records give groups of 100, 100 and 50.
        for (int i = 0; i < objs.length; i++) {
            String pkValue = objs[i].getPkValue().toString();
            allUnsubmitPks.add(pkValue);
            group.add(pkValue);
            //每100条拼成一组查询条件
            if (group.size() == 100) {
                pksQuerySet.add(group);
                // A fresh list is needed because the full group is now held by pksQuerySet, and
                // clearing it would empty the stored group.
                group = new ArrayList<>(100);
            }
        }

        // Adds the last partial group. It is never empty here, so buildInPlaceholders never gets a
        // size of zero.
        if (!group.isEmpty()) {
            pksQuerySet.add(group);
        }

        //查询当前列表下是否有正在执行的流程业务主键
        String entityNumber = objs[0].getDataEntityType().getName();
        String[] inRedisPksArr = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
        boolean existInAddressPksCache = allUnsubmitPks.stream().anyMatch(pk -> WfCacheHelper.existAddressPk(entityNumber, pk));
        // Fast path, taken only when the cache holds no executing keys for the entity and none of
        // the keys is in the address cache. Every key is then reported as notInProcess with no
        // database query. The job-record lookup is also skipped, so "withdrawDeleteBizJobIds" is
        // absent.
        if ((inRedisPksArr == null || inRedisPksArr.length == 0) && !existInAddressPksCache) {
            //可以直接走删除逻辑
            ret.put("notInProcess", allUnsubmitPks);
            return ret;
        }

        // 通过废弃流程可撤回的业务主键
        Set<String> wfCanWithdrawPksByAbandonProcess = new HashSet<>(16);
        // 不能撤回的原因
        Map<String, String> canNotWithdrawCauses = new HashMap<>(16);
        // 可撤回的流程业务主键
        Set<String> wfCanWithdrawPks = new HashSet<>(16);
        //仅发起流程业务主键
        Set<String> onlyHaveBizFlowPks = new HashSet<>(16);

        //未启动业务主键
        Set<String> noProcessPks = new LinkedHashSet<>(allUnsubmitPks);

        //存放父执行Id和待撤回子实例信息map
        Map<Long, Map<String, Object>> superExeInfos = new HashMap<>(16);

        //查询流程是否已启动
        if (!pksQuerySet.isEmpty()) {
            // 缓存流程撤回状态, key 为 流程定义id_流程实例id
            Map<String, Boolean> procsStatus = new HashMap<>();
            //发起和审批流程均继续执行
            StringBuffer sql = new StringBuffer();
            // The condition on b.FNAME keeps only executions that have a lastUserDealNode history
            // variable, and its text comes back as text1. FISSCOPE '1' limits rows to scope
            // executions. The IN list is appended for each group below.
            sql.append("SELECT ")
                .append("b.ftext text1,")
                .append("a.FBUSINESSKEY businessKey, ")
                .append("a.FPROCDEFID procDefId, ")
                .append("a.FPROCINSTID procInstId, ")
                .append("a.fprocesstype processType, ")
                .append("a.FSUPEREXEC superExecId, ")
                .append("a.fsuspensionstate suspensionState ")
                .append("FROM  ")
                .append("t_wf_execution a ")
                .append("LEFT JOIN t_wf_hivarinst b ON b.FPROCINSTID = a.FPROCINSTID ")
                .append("WHERE ")
                .append("b.FNAME = 'lastUserDealNode' ")
                .append("AND a.FISSCOPE = '1' ")
                .append("AND a.FBUSINESSKEY IN ");

            // One dataset per group is unioned into unionDs, which the finally block closes even
            // if a query or the row loop throws.
            DataSet unionDs = null;
            try {
                for (List<String> businessKeys : pksQuerySet) {
                    StringBuilder querySql = new StringBuilder();
                    // Placeholders are appended and the keys are bound as parameters in the same
                    // order. A group of 100 gives an IN list of 100 question marks.
                    querySql.append(sql).append(buildInPlaceholders(businessKeys.size()));
                    DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, querySql.toString(), businessKeys.toArray());
                    if (unionDs == null) {
                        unionDs = ds;
                    } else {
                        unionDs = unionDs.union(ds);
                    }
                }

                if (null != unionDs) {
                    // 过滤出合法的流程
                    Iterator<Row> iter = unionDs.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String businessKey = r.getString("businessKey");
                        // Any key with an execution row stops counting as unstarted. What is left
                        // in noProcessPks after the loop are keys with no matching execution.
                        noProcessPks.remove(businessKey);
                        String processType = r.getString("processType");
                        //仅发起流程
                        if (processType.equals("BizFlow")) {
                            // The last row seen for a key decides whether it stays in this set. A
                            // BizFlow row adds the key and any other row removes it.
                            onlyHaveBizFlowPks.add(businessKey);
                        } else {
                            onlyHaveBizFlowPks.remove(businessKey);
                            String suspensionState = r.getString("suspensionState");
                            // A suspended process records a cause and skips the remaining checks.
                            // Its key is neither added to nor removed from wfCanWithdrawPks here.
                            if (SuspensionState.SUSPENDED.equals(suspensionState)) {
                                // 若流程实例被挂起,则不可以进行撤回操作
                                canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败：原因当前流程已挂起，不能撤回。", "CanWithdrawTaskCmd_1", "bos-wf-engine")));
                                continue;
                            }
                            // The last handled node is compared with "start" and
                            // "startProcessInstance" below. That choice decides whether withdraw
                            // listeners are consulted or the process is treated as already
                            // approved.
                            String hiVarInst = r.getString("text1"); //获取最后一次变量
                            Long superExecId = r.getLong("superExecId");
                            // A row with a parent execution is a child process. Its parent's
                            // business key is decided later in dealSubProc from this child's
                            // variable and ids. If two children share one parent id, the later row
                            // overwrites the earlier one.
                            if (WfUtils.isNotEmpty(superExecId)) { //存在父执行, 为子流程实例
                                Map<String, Object> info = new HashMap<>(4);
                                superExeInfos.put(superExecId, info);
                                info.put("var", hiVarInst);
                                Long procDefId = r.getLong("procDefId");
                                Long procInstId = r.getLong("procInstId");
                                info.put("procDefId", procDefId);
                                info.put("procInstId", procInstId);
                            } else {
                                // The key is added first and removed again if validation fails.
                                // This keeps the listener result as the final word for started
                                // processes.
                                wfCanWithdrawPks.add(businessKey);
                                //如果是start,强制为当前任务走撤回事件
                                if (hiVarInst.equals("start") || hiVarInst.equals("startProcessInstance")) {
                                    if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {
                                        // 先筛入再排除
                                        wfCanWithdrawPks.remove(businessKey);
                                    }
                                } else {
                                    // 流程已 审批完
                                    canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine")));
                                    // An approved process is blocked. addAbandonWitdrawBusinesskey
                                    // may then clear that cause and move the key into the abandon
                                    // set if the process definition allows withdrawing while in
                                    // audit.
                                    wfCanWithdrawPks.remove(businessKey);

                                    Long procDefId = r.getLong("procDefId");
                                    Long procInstId = r.getLong("procInstId");
                                    //处理流程状态为废弃状态
                                    addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                                }
                            }
                        }
                    }
                    logger.info("wfCanWithdrawPks filter start end:" + WfUtils.listToString(wfCanWithdrawPks, ","));
                }
            } finally {
                if (unionDs != null) {
                    unionDs.close();
                }
            }
            // Runs after the execution dataset is closed. It shares procsStatus so each definition
            // and instance pair is looked up once across both passes.
            dealSubProc(commandContext, wfCanWithdrawPksByAbandonProcess, canNotWithdrawCauses, wfCanWithdrawPks, superExeInfos, procsStatus);

            if (!noProcessPks.isEmpty()) {
                // 排除当前正在启动中的流程的业务主键
                Set<String> currentStartProcessPks = new HashSet<>(noProcessPks.size());
                for (String pk : noProcessPks) {
                    // Keys whose process is still starting are blocked and taken out of
                    // noProcessPks. Because of this, the job checks and the notInProcess list skip
                    // them.
                    if (WfCacheHelper.existCurrentStartProcessBusinessKey(entityNumber, pk)) {
                        currentStartProcessPks.add(pk);
                        canNotWithdrawCauses.put(pk, String.format("%s_%s", pk, ResManager.loadKDString("撤回失败：当前流程正在启动中，暂时不能撤回，请稍后重试。", "CanWithdrawTaskCmd_4", "bos-wf-engine")));
                    }
                }
                // The timer-job check runs before the dead-letter check. A key moved out of
                // noProcessPks by a timer job is therefore not looked up again among dead-letter
                // jobs.
                noProcessPks.removeAll(currentStartProcessPks);
                //未启动未执行定时任务的撤回
                filterExeutedTimerjobPks(noProcessPks, wfCanWithdrawPks, canNotWithdrawCauses);
                //未启动的死信任务处理
                filterDeadletterStartjob(wfCanWithdrawPks, noProcessPks, canNotWithdrawCauses);

            }
        }
        logger.info(String.format("notInProcess : %s", WfUtils.listToString(noProcessPks, ",")));
        logger.info(String.format("notInProcess-onlyBizflowPks : %s", WfUtils.listToString(onlyHaveBizFlowPks, ",")));
        logger.info(String.format("wfCanWithdrawPks : %s", WfUtils.listToString(wfCanWithdrawPks, ",")));
        logger.info(String.format("wfCanWithdrawPksByAbandonProcess : %s", WfUtils.listToString(wfCanWithdrawPksByAbandonProcess, ",")));
        logger.info(String.format("canNotWithdrawCauses : %s", WfUtils.listToString(canNotWithdrawCauses.values(), ",")));

        //删除数据的业务主键为未启动和仅发起流程的业务主键
        List<String> notInProcessPks = new ArrayList<>(16);
        // Keys reported as notInProcess are the remaining unstarted keys plus the BizFlow-only
        // keys.
        notInProcessPks.addAll(noProcessPks);
        notInProcessPks.addAll(onlyHaveBizFlowPks);
        // Each value is copied into a new list, so the returned map does not share the working
        // sets.
        ret.put("notInProcess", new ArrayList<>(notInProcessPks));
        ret.put("wfCanWithdraw", new ArrayList<>(wfCanWithdrawPks));
        ret.put("wfCanWithdrawByAbandonProc", new ArrayList<>(wfCanWithdrawPksByAbandonProcess));
        // Each cause has the form "key_message", so callers can tell which record it belongs to.
        ret.put("notWithdrawCause", new ArrayList<>(canNotWithdrawCauses.values()));
        //如果存在没启动的业务主键需要查询是否有发布的异步任务
        if (!noProcessPks.isEmpty()) {
            // Only keys still unstarted after all filtering are searched for job records.
            List<String> bizJobIds = findInBizJobsAndCache(noProcessPks);
            ret.put("withdrawDeleteBizJobIds", bizJobIds);
        }

        return ret;
    }

    /**
     * Resolves deferred child processes. Each row read here is a parent execution; its business
     * key is decided using the child's lastUserDealNode value stored in superExeInfos. A BizFlow
     * parent is added and validated like a top-level row. Any other parent is rechecked only if
     * its key is already withdrawable, and it can lose that status.
     */
    private void dealSubProc(CommandContext commandContext, Set<String> wfCanWithdrawPksByAbandonProcess, Map<String, String> canNotWithdrawCauses, Set<String> wfCanWithdrawPks, Map<Long, Map<String, Object>> superExeInfos, Map<String, Boolean> procsStatus) {
        if (!superExeInfos.isEmpty()) {
            // Parent execution ids are formatted into IN-clause groups and queried in batches
            // through the WfUtils helpers.
            List<String> superExecIdGroups = WfUtils.formatInQueryParam(new ArrayList<>(superExeInfos.keySet()), 500, false);
            String superExeSql = "select fid, fprocdefid, fprocinstid, fprocesstype, fbusinesskey from t_wf_execution where fid in ";
            DataSet ds = WfUtils.batchQueryByIn(superExeSql, superExecIdGroups, "wf.superExe.wdExe", false);
            if (ds != null) {
                try {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        Long superExecId = r.getLong("fid");
                        String businessKey = r.getString("fbusinesskey");
                        String processType = r.getString("fprocesstype");
                        // Every fid returned is one of the map's keys, so the stored child info is
                        // found.
                        Map<String, Object> info = superExeInfos.get(superExecId);
                        Object var = info.get("var");
                        if (processType.equals("BizFlow")) {
                            wfCanWithdrawPks.add(businessKey);
                            //如果是start,强制为当前任务走撤回事件
                            if (var.equals("start") || var.equals("startProcessInstance")) {
                                if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {
                                    // 先筛入再排除
                                    wfCanWithdrawPks.remove(businessKey);
                                }
                            } else {
                                canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine")));
                                wfCanWithdrawPks.remove(businessKey);

                                // For a BizFlow parent, the abandon check uses the child's
                                // definition and instance ids saved earlier.
                                Long procDefId = (Long) info.get("procDefId");
                                Long procInstId = (Long) info.get("procInstId");
                                //处理流程状态为废弃状态
                                addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                            }
                        } else {
                            // A non-BizFlow parent is only re-checked when its own top-level row
                            // already made it withdrawable. Otherwise its key is left as it is.
                            if (wfCanWithdrawPks.contains(businessKey)) {
                                //父流程业务主键已在待撤回数据中时,按子流程的状态再次校验
                                if (var.equals("start") || var.equals("startProcessInstance")) {
                                    if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {
                                        // 先筛入再排除
                                        wfCanWithdrawPks.remove(businessKey);
                                    }
                                } else {
                                    // 流程已 审批完
                                    canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine")));
                                    wfCanWithdrawPks.remove(businessKey);

                                    // Here the abandon check uses the parent's own definition and
                                    // instance ids from this row.
                                    Long procDefId = r.getLong("fprocdefid");
                                    Long procInstId = r.getLong("fprocinstid");
                                    //处理流程状态为废弃状态
                                    addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                                }
                            }
                        }
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }
    }

    /**
     * 查询未启动业务主键的启动死信任务，启动时挂起的不能撤回
     */
    private void filterDeadletterStartjob(Set<String> wfCanWithdrawPks, Set<String> noProcessPks, Map<String, String> canNotWithdrawCauses) {
        // Only keys still unstarted after the timer-job check are searched, limited to start and
        // address handler types.
        List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(new ArrayList<>(noProcessPks), 500, true);
        String deadJobQuerySql = "select fid id,FBUSINESSKEY businesskey,FHANDLERTYPE handleType from t_wf_deadletterjob twd where fhandlertype in ('start-process-event','address-process-event') and fbusinesskey in ";
        DataSet ds = WfUtils.batchQueryByIn(deadJobQuerySql, inProcessCanWdPksSet, "wf.deadletter.wdExe", false);
        if (ds != null) {
            try {
                List<String> rootJobIds = new ArrayList<>(16);
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    String pk = r.getString("businesskey");
                    // A dead-letter row means the key has a start attempt, so it no longer counts
                    // as unstarted.
                    noProcessPks.remove(pk);
                    String handlerType = r.getString("handleType");
                    //address-process-event 可执行撤回任务/有异步任务
                    if ("address-process-event".equals(handlerType)) {
                        rootJobIds.add(String.valueOf(r.getLong("id")));
                        wfCanWithdrawPks.add(pk);
                    } else {
                        //流程启动时挂起，不给撤回
                        wfCanWithdrawPks.remove(pk);
                        canNotWithdrawCauses.put(pk, String.format("%s_%s", pk, ResManager.loadKDString("撤回失败：当前流程启动时挂起，不能撤回。", "CanWithdrawTaskCmd_3", "bos-wf-engine")));
                    }
                }
                if (!rootJobIds.isEmpty()) {
                    String entityNumber = objs[0].getDataEntityType().getName();
                    // Job ids are stored under the entity name of objs[0].
                    WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }


    /**
     * 查询是否存在正在执行的定时任务，如果存在，则删除不处理
     */
    private void filterExeutedTimerjobPks(Set<String> noProcessPks, Set<String> wfCanWithdrawPks, Map<String, String> canNotWithdrawCauses) {
        // Checks both unstarted and withdrawable keys. A started process that still has a pending
        // async job can therefore also be blocked.
        List<Object> filterPks = new ArrayList<>(noProcessPks);
        filterPks.addAll(wfCanWithdrawPks);
        // Skips the query when there are no keys at all.
        if (!filterPks.isEmpty()) {
            List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(filterPks, 500, true);
            String timerJobQuerySql = "SELECT FBUSINESSKEY businesskey,FHANDLERTYPE handlerType,fid id FROM t_wf_timerjob WHERE FHANDLERTYPE in ('address-process-event','async-continuation','async-trigger','start-process-event','multi-async-continuation') AND FBUSINESSKEY in ";
            DataSet ds = WfUtils.batchQueryByIn(timerJobQuerySql, inProcessCanWdPksSet, "wf.timerjob.wdExe", false);
            if (ds != null) {
                try {
                    List<String> rootJobIds = new ArrayList<>(16);
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String pk = r.getString("businesskey");
                        // A timer-job row takes the key out of the unstarted set, whatever its
                        // handler type.
                        noProcessPks.remove(pk);
                        String handlerType = r.getString("handlerType");
                        //address-process-event 可执行撤回任务/有异步任务
                        if ("address-process-event".equals(handlerType)) {
                            rootJobIds.add(String.valueOf(r.getLong("id")));
                            wfCanWithdrawPks.add(pk);
                        } else {
                            wfCanWithdrawPks.remove(pk);
                            canNotWithdrawCauses.put(pk, String.format("%s_%s", pk, ResManager.loadKDString("撤回失败：当前流程出错正在重试，不能撤回。", "CanWithdrawTaskCmd_5", "bos-wf-engine")));
                        }
                    }
                    // Ids are written to the cache only when at least one address job was found.
                    if (!rootJobIds.isEmpty()) {
                        String entityNumber = objs[0].getDataEntityType().getName();
                        WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }
    }

    /**
     * Builds a parenthesised list of positional markers. A size of 3 gives "(?,?,?)", which is 7
     * characters and matches the initial capacity 3 * 2 + 1.
     */
    private static String buildInPlaceholders(int size) {
        StringBuilder sb = new StringBuilder(size * 2 + 1);
        sb.append('(');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.append(')').toString();
    }

    /**
     * Lets an approved process be withdrawn by abandoning it when its definition allows withdrawal
     * during audit. Results are cached in procsStatus under "definitionId_instanceId", for example
     * "12_34". A null flag is not cached, so that pair is looked up again on its next use.
     */
    private void addAbandonWitdrawBusinesskey(Set<String> wfCanWithdrawObjsByAbandonProcess, Map<String, Boolean> procsStatus, Long procDefId,
                                              Long procInstId, String pk, Map<String, String> canNotWithdrawCauses) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(procDefId).append('_').append(procInstId);
        String procsStatusMapKey = keyBuilder.toString();
        Boolean status = procsStatus.get(procsStatusMapKey);
        if (status == null) {
            kd.bos.workflow.bpmn.model.Process proc = ProcessDefinitionUtil.getProcess(procDefId, procInstId);
            status = proc.getWithdrawProcInAuditing();
            if (status != null) {
                procsStatus.put(procsStatusMapKey, status);
            }
        }
        // Only a true flag moves the key into the abandon set and deletes its cause. The caller
        // has already removed it from wfCanWithdrawPks.
        if (status != null && status) {
            wfCanWithdrawObjsByAbandonProcess.add(pk);
            canNotWithdrawCauses.remove(pk);
        }
    }

    /**
     * 撤回权限校验
     *
     * @param businessKey       业务主键
     */
    private boolean validateCanWithdraw(String businessKey, CommandContext commandContext, Map<String, String> notWitdrawCauses) {
        // With no tasks for the key the result stays true, so the key remains withdrawable.
        boolean ret = true;

        try {
            TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
            List<TaskEntity> taskEntitys = taskEntityManager.findTasksByBusinessKey(businessKey);
            if (taskEntitys != null && !taskEntitys.isEmpty()) {
                // The process model is loaded once from the first task and used for every task of
                // the key.
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntitys.get(0).getProcessDefinitionId(), taskEntitys.get(0).getProcessInstanceId());
                for (TaskEntity taskEntity : taskEntitys) {
                    UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
                    // Each task's user-task element is passed to the can-withdraw listeners. The
                    // first false result records a cause and stops the loop.
                    ret = commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners(userTask, taskEntity);
                    if (!ret) {
                        // 不允许撤回
                        notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败，原因：当前节点不允许撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine")));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.info("validateCanWithdraw error : " + WfUtils.getExceptionStacktrace(e));
            notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败，原因：当前节点不允许撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine")));
            ret = false;
        }

        return ret;
    }


    /**
     * 查询是否有已发布的待执行异步任务,将对应 jobids 放置缓存,并从地址缓存中移除对应 businesskeys
     */
    private List<String> findInBizJobsAndCache(Collection<String> notInProcessPks) {
        List<String> bizJobIds = new ArrayList<>(16);
        List<String> bizDBPKs = new ArrayList<>(16);
        // The job-record table is looked up through the business entity's own DB route, not the
        // workflow route used elsewhere.
        String dbRouteKey = objs[0].getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        boolean existTable = DB.exitsTable(dbRoute, "t_wf_jobrecord");
        // When the table does not exist, an empty list is returned and the caches are not touched.
        if (existTable) {
            String queryBizJobsSql = "SELECT fid jobId,FBUSINESSKEY businesskey from t_wf_jobrecord where FBUSINESSKEY in  ";
            // 分组业务主键
            List<String> pkList = new ArrayList<>(notInProcessPks);
            DataSet unionDs = null;
            try {
                // Keys are queried in slices of 100. For example, 230 keys give slices 0–100,
                // 100–200 and 200–230; subList views are enough since the list is not modified.
                for (int from = 0; from < pkList.size(); from += 100) {
                    List<String> queryPks = pkList.subList(from, Math.min(from + 100, pkList.size()));
                    String querySql = queryBizJobsSql + buildInPlaceholders(queryPks.size());
                    logger.info("current query is " + querySql);
                    DataSet ds = DB.queryDataSet("wf.withdraw.queryBizJobs", dbRoute, querySql, queryPks.toArray());
                    if (unionDs == null) {
                        unionDs = ds;
                    } else {
                        unionDs = unionDs.union(ds);
                    }
                }
                if (unionDs != null) {

                    Iterator<Row> iter = unionDs.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        bizJobIds.add(String.valueOf(row.getLong("jobId")));
                        bizDBPKs.add(row.getString("businesskey"));
                    }
                    // Both cache writes happen only after every row is read. Found job ids are
                    // stored for deletion, and their business keys are removed from the address
                    // cache.
                    String entityNumber = objs[0].getDataEntityType().getName();
                    WfCacheHelper.putWithdrawDeleteBizJobs(entityNumber, bizJobIds.toArray(new String[0]));
                    WfCacheHelper.removeAddressPksBatch(entityNumber, bizDBPKs.toArray(new String[0]));
                }
            } catch (Exception e) {
                logger.info("withdraw.queryBizJobs error : " + WfUtils.getExceptionStacktrace(e));
            } finally {
                if (unionDs != null) {
                    unionDs.close();
                    unionDs = null;
                    logger.info("close DataSet!");
                }
            }
        }
        return bizJobIds;
    }
}
