/*
 * Runs a configured business operation on records found from a business event, as one
 * event-service job. The execute method restores the event context and builds an event log, then
 * reads the subscription's JSON settings. A "custom" operation type is handed to
 * ExeCustomEvtOperationJobHandler. Otherwise the target primary keys are collected in one of two
 * ways: from the event's own records, or from related records reached through BOTP tracking or
 * through a field mapping. Those keys are then passed to OperationServiceHelper, and anything
 * other than warnings counts as a failure. The log text is built up in one StringBuilder and saved
 * in the finally block, so it is kept on success, on early return and on failure.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 事件上下文服务之执行单据操作
 */
public class ExecuteOperationJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Handler type key that getType reports to the job framework.
     */
    public final static String TYPE = "event-execute-operation";

    public static final String EVENTENTITY = "evententity";//事件实体编码
    public static final String TARGETENTITY = "targetentity";//目标实体编码
    public static final String OPERATION = "operation";//目标单据操作
    public static final String OPTYPE = "optype";//操作类型
    public static final String ENTITYRANGE = "entityrange";//实体范围
    public static final String ENTITYRANGE_CURRENTENTITY = "currententity";//当前实体
    public static final String ENTITYRANGE_ANYENTITY = "anyentity";//任意实体
    /**
     * The BOTP tracker is used for upStream and downStream. In the switch below, customUp and
     * every other value, customDown included, fall into the default branch, which maps fields.
     */
    public static final String RELATIONTYPE = "relationtype";//实体关系
    public static final String RELATIONTYPE_UPSTREAM = "upStream";//上游实体
    public static final String RELATIONTYPE_DOWNSTREAM = "downStream";//下游实体
    public static final String RELATIONTYPE_CUSTOMUP = "customUp";//自定义上游实体
    public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";//自定义下游实体
    public static final String SRCFIELD = "srcfield";//事件实体（源）关联字段
    public static final String TARGETFIELD = "targetfield";//目标实体（目标）关联字段
    public static final String FILTERGRIDAP = "filtergridap";//触发条件


    /**
     * Always returns the TYPE constant above.
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * The event context is restored before the try block, so an exception there skips the error
     * message and the log save. If transferEvtLine or changeContext throws, evtLog is still null
     * and finally saves nothing. Every return path, including the early returns for empty BOTP
     * results, still passes through finally, which stores the log text.
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        long begin = System.currentTimeMillis();
        log.info(String.format("执行ExecuteOperationJobHandler：%s", begin));
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("执行ExecuteOperationJobHandler：%1$d开始执行executeOperation服务:configuration【%2$s】：",
                "ExecuteOperationJobHandler_3", "bos-wf-engine", new Object[0]), begin, configuration));
        String operation = null;
        EventLogEntity evtLog = null;
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            transferEvtLine(job, commandContext, sb, edContext);

            // 切换到上下文
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }

            // Built only after the context switch, so the log entity belongs to the restored
            // context.
            evtLog = buildEventLog(edContext, job);

            // 查询参数实体之间的关系
            String config = edContext.getSubscriptionConfig();
            // The subscription config is a JSON object keyed by the constants above, such as
            // optype, entityrange and relationtype.
            Map<String, Object> serviceParams = SerializationUtils.fromJsonString(config, Map.class);
            String optype = (String) serviceParams.get(OPTYPE);

            // Custom operations are fully handled elsewhere, and nothing else in this method
            // applies to them.
            if("custom".equals(optype)){
                ExeCustomEvtOperationJobHandler.executeCustomOpertaion(serviceParams, sb, job, configuration);
                return;
            }

            String srcEntityNumber = (String) serviceParams.get(EVENTENTITY);
            String targetEntityNumber = "";
            String entityRange = (String) serviceParams.get(ENTITYRANGE);
            List<Object> targetBusinesskes = new ArrayList<>();
            String filterJson = (String) serviceParams.get(FILTERGRIDAP);
            FilterCondition filterCondition;
            QFilter qFilter = null;
            KDBizEvent event = edContext.getEvent();
            // Only "anyentity" looks at other entities. Any other value, null included, acts on
            // the event's own entity in the else branch.
            if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {
                targetEntityNumber = (String) serviceParams.get(TARGETENTITY);
                if(WfUtils.isNotEmpty(filterJson)){
                    filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    // The trigger filter is built against the target entity's metadata, so its
                    // field names must belong to the target.
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                    filterBuilder.buildFilter(false);
                    qFilter = filterBuilder.getQFilter();
                    sb.append(ResManager.loadKDString("获取目标实体过滤filter = ", "ExecuteOperationJobHandler_4", "bos-wf-engine", new Object[0])).append(qFilter).append('；');
                }
                DynamicObject[] entitys = getEntityFromEvent(srcEntityNumber, event, sb);
                String relationType = (String) serviceParams.get(RELATIONTYPE);
                List<Object> billIds = new ArrayList<>(entitys.length);
                // The primary keys of event records must be Long here, or the cast throws
                // ClassCastException. The tracker calls below take a Long array.
                for (DynamicObject o : entitys) {
                    billIds.add((Long) o.getPkValue());
                }

                // relationType must not be null, because a switch on a null String throws
                // NullPointerException.
                switch (relationType) {
                    case RELATIONTYPE_UPSTREAM:
                        sb.append(String.format(ResManager.loadKDString("调用接口【findSourceBills】参数：【%1$s,%2$s】获取BOTP上游单据；",
                            "ExecuteOperationJobHandler_5", "bos-wf-engine", new Object[0]), srcEntityNumber, WfUtils.listToString(billIds, ",")));
                        // The result maps an entity number to a set of source primary keys, and
                        // only the set for the target entity is used. A missing entry gives null,
                        // and buildBotpType then adds nothing.
                        Map<String, HashSet<Long>> upResult = BFTrackerServiceHelper.findSourceBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        sb.append(String.format(ResManager.loadKDString("得到结果：【%s】", "ExecuteOperationJobHandler_6", "bos-wf-engine", new Object[0]),
                            upResult == null ? "null" : SerializationUtils.toJsonString(upResult)));
                        HashSet<Long> upPks;
                        if (upResult != null) {
                            upPks = upResult.get(targetEntityNumber);
                        } else {
                            upPks = new HashSet<>();
                        }
                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, upPks);
                        if (targetBusinesskes.isEmpty()) {
                            sb.append(String.format(ResManager.loadKDString("没有目标实体【%s】的pk集合，返回。", "ExecuteOperationJobHandler_8"
                                , "bos-wf-engine", new Object[0]), targetEntityNumber));
                            log.info(String.format("没有找到对应的BOTP上游单据，参数【%s】",config));
                            // Returns before the common "no target found" branch, so no operation
                            // runs, no exception is thrown, and the log is still saved in finally.
                            return;
                        }
                        break;
                    case RELATIONTYPE_DOWNSTREAM:
                        sb.append(String.format(ResManager.loadKDString("调用接口【findTargetBills】参数：【%1$s,%2$s】获取BOTP下游单据；",
                            "ExecuteOperationJobHandler_10", "bos-wf-engine", new Object[0]), srcEntityNumber, WfUtils.listToString(billIds, ",")));
                        Map<String, HashSet<Long>> downResult = BFTrackerServiceHelper.findTargetBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        sb.append(String.format(ResManager.loadKDString("得到结果：【%s】", "ExecuteOperationJobHandler_11", "bos-wf-engine", new Object[0]),
                            downResult == null ? "null" : SerializationUtils.toJsonString(downResult)));
                        HashSet<Long> targetPks;
                        if (downResult != null) {
                            targetPks = downResult.get(targetEntityNumber);
                        } else {
                            targetPks = new HashSet<>();
                        }
                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, targetPks);
                        if (targetBusinesskes.isEmpty()) {
                            sb.append(String.format(ResManager.loadKDString("没有目标实体【%s】的pk集合，返回。", "ExecuteOperationJobHandler_8"
                                , "bos-wf-engine", new Object[0]), targetEntityNumber));
                            log.info(String.format("没有找到对应的BOTP下游单据，参数【%s】",config));
                            return;
                        }
                        break;
                    default:
                        String srcField = (String) serviceParams.get(SRCFIELD);
                        String targetField = (String) serviceParams.get(TARGETFIELD);
                        List<Object> pkIds = new ArrayList<>();
                        // customUp means the event record holds the target keys in srcField. Any
                        // other value means the target holds the event record's value in
                        // targetField.
                        if(relationType.equals(RELATIONTYPE_CUSTOMUP)){
                            sb.append(String.format(ResManager.loadKDString("获取自定义上游单据，当前单据中字段【%s】为目标单的pk",
                                    "ExecuteOperationJobHandler_12", "bos-wf-engine", new Object[]{srcField})));
                            for(DynamicObject d : entitys){
                                // A dotted path walks nested fields. For example,
                                // "entryentity.material" visits each entry row and collects the pk
                                // of the material on it.
                                String[] fields = srcField.split("\\.");
                                getPksFromEventEntitys(pkIds, d, Arrays.asList(fields), 0);
                            }
                        }else {
                            sb.append(String.format(ResManager.loadKDString("获取自定义下游单据，当前单据【pk】为目标单的pk的字段【%s】；",
                                    "ExecuteOperationJobHandler_14", "bos-wf-engine", new Object[0]),targetField));
                            // Only the last segment of targetField is looked up. For example,
                            // "entry.srcbillid" becomes "srcbillid", and its property type decides
                            // whether values become Long or stay String.
                            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
                            String fieldForProp = targetField;
                            if (fieldForProp.contains(".")){
                                String[] longFields = fieldForProp.split("\\.");
                                fieldForProp = longFields[longFields.length - 1];
                            }
                            IDataEntityProperty prop = allFields.get(fieldForProp);
                            for(DynamicObject d : entitys){
                                String tpk = null;
                                // The special name "id" reads the primary key itself rather than a
                                // field.
                                if("id".equals(srcField)){
                                    tpk = String.valueOf(d.getPkValue());
                                }else{
                                    // A null field value turns into the text "null" here, and
                                    // Long.valueOf below rejects it with NumberFormatException.
                                    tpk = String.valueOf(d.get(srcField));
                                }
                                if(prop instanceof LongProp || prop instanceof BigIntProp){
                                    pkIds.add(Long.valueOf(tpk));
                                }else if(prop instanceof BasedataProp && ((BasedataProp)prop).getRefIdProp() instanceof LongProp){
                                    pkIds.add(Long.valueOf(tpk));
                                } else {
                                    pkIds.add(tpk);
                                }
                            }
                        }
                        // For example, pkIds [1001, 1002] give "targetField in (1001,1002)", which
                        // is then narrowed by the trigger filter when one was set.
                        QFilter filter = new QFilter(targetField, "in", pkIds);
                        if (qFilter != null) {
                            filter.and(qFilter);
                        }
                        sb.append(String.format(ResManager.loadKDString("根据定义条件查询目标单，filter【%s】；",
                                "ExecuteOperationJobHandler_16", "bos-wf-engine", new Object[0]), filter));
                        // Only "id" is loaded, because the keys are all that is needed from the
                        // target records.
                        DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[]{filter});
                        for (int k = 0; k < targetObjs.length; ++k) {
                            targetBusinesskes.add(targetObjs[k].getPkValue());
                        }
                        sb.append(String.format(ResManager.loadKDString("获取目标单Id集合【%s】；",
                                "ExecuteOperationJobHandler_17", "bos-wf-engine", new Object[0]),WfUtils.listToString(targetBusinesskes, ",")));
                }
            } else {
                // Acting on the current entity needs record keys, which only an EntityEvent
                // carries.
                if (!(event instanceof EntityEvent)) {
                    throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("暂时不支持对非苍穹事件的操作支持！", "ExecuteOperationJobHandler_2",
                        "bos-wf-engine", new Object[0]));
                }
                targetEntityNumber = srcEntityNumber;
                if(WfUtils.isNotEmpty(filterJson)){
                    filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                    filterBuilder.buildFilter(false);
                    qFilter = filterBuilder.getQFilter();
                    sb.append(ResManager.loadKDString("获取目标实体过滤filter = ", "ExecuteOperationJobHandler_4", "bos-wf-engine", new Object[0])).append(qFilter).append('；');
                }
                List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
                // 按主键类型转换业务主键
                ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
                QFilter idf = null;
                if (prop instanceof LongProp) {
                    List<Object> bpks = new ArrayList<Object>(businesskeys.size());
                    for (String itm : businesskeys){
                        bpks.add(Long.valueOf(itm));
                    }
                    idf = new QFilter("id", "in", bpks);
                    log.info(String.format("bpks:%s", businesskeys.size()));
                }else {
                    idf = new QFilter("id", "in", businesskeys);
                    log.info(String.format("businesskeys:%s", businesskeys.size()));
                }
                // This query keeps only the event records that still exist and match the trigger
                // filter. Try-with-resources closes the DataSet.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("ExecuteOperationJobHandler", targetEntityNumber, "id",
                        new QFilter[]{idf, qFilter}, null)) {
                    while (dataSet != null && dataSet.hasNext()) {
                        targetBusinesskes.add(dataSet.next().get("id"));
                    }
                }
            }
            // An empty target list counts as a normal outcome: it is logged, and no error is
            // raised.
            if (!targetBusinesskes.isEmpty()) {
                operation = (String) serviceParams.get(OPERATION);
                sb.append(String.format(ResManager.loadKDString("调用微服务接口，执行实体编码为【%1$s】的单据集合【%2$s】的%3$s操作；",
                    "ExecuteOperationJobHandler_19", "bos-wf-engine", new Object[0]), targetEntityNumber, WfUtils.listToString(targetBusinesskes, ","), operation));
                long beginInvokeOperation = System.currentTimeMillis();
                log.info(String.format("调用操作：%s", beginInvokeOperation));
                OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes, configuration);
                long endInvokeOperation = System.currentTimeMillis();
                log.info(String.format("调用操作完成：%s", endInvokeOperation));
                sb.append(String.format(ResManager.loadKDString("调用操作耗时:%d", "ExecuteOperationJobHandler_20", "bos-wf-engine", new Object[0]),
                    endInvokeOperation - beginInvokeOperation));

                // A null result is taken as success. Otherwise a shortfall starts the error
                // analysis. For example, 3 targets with 2 successful pks gives 3 != 2.
                if (ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size()) {
                    StringBuilder ssb = new StringBuilder();
                    sb.append(ret.getMessage());
                    List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                    boolean isError = false;//是红/黄色错误
                    boolean isAllWarn = false;//是否全为警告
                    // Every info is appended to the message. The level check stops once a
                    // FatalError or Error is found. Infos with a null level, and infos that are
                    // not OperateErrorInfo, are not counted as warnings.
                    if (errs != null && !errs.isEmpty()) {
                        ErrorLevel errorLevel = null;
                        int warnCount = 0;
                        for (IOperateInfo info : errs) {
                            ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                            if (!isError && info instanceof OperateErrorInfo) {
                                errorLevel = ((OperateErrorInfo) info).getLevel();
                                if (null == errorLevel) {
                                    continue;
                                }
                                if (ErrorLevel.FatalError.getValue() == errorLevel.getValue() ||
                                        ErrorLevel.Error.getValue() == errorLevel.getValue()) {
                                    isError = true;
                                    log.info("发现红/黄色错误。");
                                } else {
                                    warnCount += 1;
                                }
                            }
                        }
                        // isAllWarn is true only when every info counted as a warning. For
                        // example, two Warning infos give 2 == 2. An empty or null list leaves
                        // isAllWarn false.
                        isAllWarn = warnCount == errs.size();
                    }
                    // Fails unless every message is a warning. Even then, the configuration flag
                    // can make warnings fatal.
                    if (isError || !isAllWarn || WfConfigurationUtil.ifEvtOpreationCatchAllErr()) {
                        sb.append(ResManager.loadKDString("执行失败！错误信息【/r/n", "ExecuteOperationJobHandler_23", "bos-wf-engine", new Object[0])).append(ssb).append("\r\n】");
                        WFBizOperationException bizErr = new WFBizOperationException(null,
                            WFErrorCode.businessBizOperationError(), ssb.toString());
                        // Attaches the full OperationResult so callers can inspect each failed
                        // record.
                        bizErr.setOperationResult(ret);
                        throw bizErr;
                    } else {
                        // The warnings stay in the log, and the run is then recorded as a success.
                        sb.append(ssb);
                    }
                }
                sb.append(ResManager.loadKDString("执行成功！", "ExecuteOperationJobHandler_24", "bos-wf-engine", new Object[0]));
            } else {
                sb.append(ResManager.loadKDString("没有找到目标单，返回！！！", "ExecuteOperationJobHandler_18", "bos-wf-engine", new Object[0]));
                log.info(String.format("没有符合条件的实体，参数【%s】",config));
            }
        } catch (Exception e) {
            sb.append(ResManager.loadKDString("执行操作失败，异常信息【\r\n", "ExecuteOperationJobHandler_25", "bos-wf-engine", new Object[0])).append(WfUtils.getExceptionStacktrace(e)).append("\r\n】");
            String errorMsg = formatExecptionMsg(job, edContext, e);
            try {
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecuteOperationJobHandler_27", "bos-wf-engine", new Object[0]))
                    .append(WfUtils.getExceptionStacktrace(se));
            }
            throw e;
        } finally {
            long end = System.currentTimeMillis();
            log.info(String.format("ExecuteOperationJobHandler执行完毕：%s", end));
            sb.append(String.format(ResManager.loadKDString("执行操作耗时：%dms。",
                    "ExecuteOperationJobHandler_29", "bos-wf-engine", new Object[0]), end - begin));
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Adds the tracker's keys to targetBusinesskes. With no trigger filter, every key is added.
     * With a filter, only keys whose target records match it are added. A null or empty key set
     * adds nothing.
     */
    private void buildBotpType(String targetEntityNumber, QFilter qFilter, List<Object> targetBusinesskes,HashSet<Long> targetPks) {
        if (targetPks == null || targetPks.isEmpty()) {
            return;
        }
        if (qFilter == null) {
            for (Long pk : targetPks) {
                targetBusinesskes.add(pk);
            }
        } else {
            // The trigger filter is combined with the tracked keys, so only tracked records that
            // pass it are loaded.
            qFilter.and(new QFilter("id", "in", targetPks));
            DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id"
                ,new QFilter[]{qFilter});
            for (int k = 0; k < targetObjs.length; ++k) {
                targetBusinesskes.add(targetObjs[k].getPkValue());
            }
        }
    }

    /**
     * Collects values by following fields from index i, recursing one segment at a time. Past the
     * last segment, the current object's pk is added. A collection recurses into each row. A
     * scalar value is added and ends the walk, even if segments remain.
     */
    private void getPksFromEventEntitys(List<Object> pks, DynamicObject base, List<String> fields, int i){
        if(fields.size() == i){
            pks.add(base.getPkValue());
            return;
        }
        Object result = base.get(fields.get(i));
        if(result instanceof DynamicObjectCollection){
            DynamicObjectCollection colls = (DynamicObjectCollection) result;
            for(DynamicObject dynObj : colls){
                int j = i;
                // Rows of a multi-select basedata field wrap the referenced object in
                // "fbasedataid". Unwrapping it means the next step works on the basedata record
                // and not on the link row.
                if(isMulBasedata(dynObj)){
                    dynObj = (DynamicObject)dynObj.get("fbasedataid");
                }
                j++;
                getPksFromEventEntitys(pks, dynObj, fields, j);
            }
        }else if(result instanceof DynamicObject){
            getPksFromEventEntitys(pks, (DynamicObject)result, fields, ++i);
        }else {
            pks.add(result);
        }
    }

    /**
     * Loads the event's records in full, converting string business keys to Long when the primary
     * key is a LongProp. Non-entity events throw the same unsupported-event exception as the
     * current-entity path.
     */
    private DynamicObject[] getEntityFromEvent(String entityNumber, KDBizEvent event
        ,StringBuilder sb) {
        if(event instanceof EntityEvent){
            EntityEvent entityEvent = (EntityEvent)event;
            List<String> businesskeys = entityEvent.getBusinesskeys();
            sb.append(ResManager.loadKDString("获取事件实体集entityNumber=", "ExecuteOperationJobHandler_26", "bos-wf-engine", new Object[0])).append(entityNumber).
                append("businesskeys=").append(WfUtils.listToString(businesskeys, ",")).append('；');
            ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
            Object[] pkArray = new Object[businesskeys.size()];
            if(prop instanceof LongProp){
                for(int i = 0;i < pkArray.length;i++){
                pkArray[i] = Long.valueOf(businesskeys.get(i));
                }
            }else {
                pkArray = businesskeys.toArray(new String[businesskeys.size()]);
            }
            return BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityNumber));
        }
        throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("暂时不支持对非苍穹事件的操作支持！", "ExecuteOperationJobHandler_2",
            "bos-wf-engine", new Object[0]));
    }

    /**
     * Decides whether a collection row belongs to a multi-select basedata field. It looks up the
     * row type's name among the parent entity's properties and checks whether that property is a
     * MulBasedataProp. Rows without a DynamicObject parent give false.
     */
    private boolean isMulBasedata(DynamicObject dynObj){
        String fieldName = dynObj.getDynamicObjectType().getName();
        if(dynObj.getParent() instanceof DynamicObject){
            IDataEntityType dataParentEntityType = ((DynamicObject)dynObj.getParent()).getDataEntityType();
            if(dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the operation on all target keys as one batch. The options skip the permission check,
     * set mutex_ignoremodify, and mark the call as coming from the event center. Settings from the
     * configuration are then applied by setOperationParams.
     */
    private OperationResult invokeOperation(String entityNumber, String operation, List<?> ids, String configuration) {
        OperateOption options = OperateOption.create();
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("mutex_ignoremodify", "true");
        options.setVariableValue("isFromBec", "true");
        setOperationParams(configuration, options);
        return OperationServiceHelper.executeOperate(operation, entityNumber, ids.toArray(), options);
    }
}
