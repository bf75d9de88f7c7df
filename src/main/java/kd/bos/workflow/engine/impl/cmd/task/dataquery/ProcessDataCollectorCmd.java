/*
 * Shared helpers for querying workflow task and process data by query type. getMainEntityQueryObj
 * and getSubEntityQueryObj choose the entities to read, and getFilterFieldsMapping maps form field
 * keys to qualified columns for each type. dealHandledQfilter and dealOrderBySqlFields use that
 * mapping to rewrite caller filters and sort items into the main entity's unqualified columns, and
 * they store the result on the main entity params. Those two methods read the main entity number
 * from the params, so the main entity params must be set before either is called. The last two
 * methods post-process result rows into display names and hour strings.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

public class ProcessDataCollectorCmd<T> implements Command<T>, Serializable {

    /**
     * Form field keys. Several serve both as keys in the filter mapping and as property names
     * written onto result rows.
     */
    private static final String ENDTIME = "endtime";
    private static final String CREATEDATE = "createdate";
    private static final String SENDERNAME = "sendername";
    private static final String HANDLESTATE = "handlestate";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String ENTITYNAME = "entityname";
    private static final String BILLNO = "billno";
    private static final String PRESENTASSIGNEE = "presentassignee";
    private static final String CURRENTSUBJECT = "currentsubject";
    private static final String ACTIVITYNAMESHOW = "activitynameshow";
    private static final String SUSPENSIONSTATE = "suspensionstate";
    private static final String SUBJECTSHOW ="subjectshow";
    private static final String ENTRABILLNAMESHOW ="entrabillnameshow";
    private static final String TIMETODAY ="timeto";
    private static final String TIMEYESTODAY ="timeyesto";
    private static final String TIMEWEEK ="timewe";
    private static final String TIMEMONTH ="timemo";
    private static final String TIMEQUARTER ="timet";

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    /** 组装查询字段 */
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {

    }

    /** 组装排序 */
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    /** 组装过滤条件 */
    protected void buildQFilters(EntityQueryParams entityQueryParams) {

    }

    /** 执行查询返回结果 */
    protected Object buildQueryResult(DynamicObjectCollection dynamicObjects) {
        return null;
    }

    /** 根据查询类型，返回主实体查询参数 */
    protected MainEntityQueryParams getMainEntityQueryObj(String queryType) {
        // Handled and delegated-handled queries both read the comment history entity, while
        // toHandle and any type not listed return null, so callers get no main entity for them.
        switch (queryType) {
            case "toHandle":
                return null;
            case "handled":
                return new MainEntityQueryParams("wf_hicomment");
            case "delegateHandled":
                return new MainEntityQueryParams("wf_hicomment");
            case "toApply":
                return new MainEntityQueryParams("wf_execution_tc");
            case "applyed":
                return new MainEntityQueryParams("wf_hiprocinst");
            case "transferHandled":
                return new MainEntityQueryParams("wf_taskhandlelog");
        }
        return null;
    }

    /** 处理主实体查询 */
    protected void dealHandledQfilter(String queryType, EntityQueryParams entityQueryParams,List<QFilter> qFilters, String billEntity) {
        // Requires main entity params already set. Each filter is expanded with recombine, and
        // every sub-filter whose property has a mapped column is rebuilt against the main entity.
        String entityNumber = entityQueryParams.getMainEntityQueryParams().getEntityNumber();
        Map<String, String> fieldsMapping = getFilterFieldsMapping(queryType, false, billEntity);
        List<QFilter> entityAndQFilter = new ArrayList<>();
        for(QFilter ap:qFilters) {
            QFilter[] subFilter = ap.recombine();
            for(int i = 0;i< subFilter.length;i++){
                String field = fieldsMapping.get(subFilter[i].getProperty());
                List<QFilter.QFilterNest> qFilterNests =  subFilter[i].getNests(true);
                // Properties with no entry in the mapping are dropped, so they never reach the
                // main entity filter.
                if(WfUtils.isNotEmpty(field)){
                    // For a sub-filter with nested filters, the prefix is removed from the
                    // original property rather than the mapped column, and each nested filter is
                    // ORed in with its own prefix removed. The whole group is then added as one
                    // condition.
                    if(qFilterNests != null && qFilterNests.size() > 0){
                        String orField = subFilter[i].getProperty();
                        if(field.contains(entityNumber)){
                            orField = orField.replace(entityNumber+".","");
                        }
                        QFilter orFilter = new QFilter(orField,subFilter[i].getCP(),subFilter[i].getValue());
                        for(QFilter.QFilterNest qFilterNest:qFilterNests){
                            QFilter subOrFilter = qFilterNest.getFilter();
                            String subOrField = subOrFilter.getProperty();
                            if(subOrField.contains(entityNumber)){
                                subOrField = subOrField.replace(entityNumber+".","");
                            }
                            orFilter.or(new QFilter(subOrField,subOrFilter.getCP(),subOrFilter.getValue()));
                        }
                        entityAndQFilter.add(orFilter);
                    } else if(field.contains(entityNumber)) {
                        field = field.replace(entityNumber+".","");
                        entityAndQFilter.add(new QFilter(field,subFilter[i].getCP(),subFilter[i].getValue()));
                    }
                }
            }
        }
        // An empty result leaves any filter already on the main entity params untouched.
        if(entityAndQFilter.size() > 0){
            entityQueryParams.getMainEntityQueryParams().setQFilter(entityAndQFilter);
        }
    }

    /** 组装排序数据 */
    protected void dealOrderBySqlFields(String queryType, EntityQueryParams entityQueryParams,String orderBy, String billEntity) {
        // Example: with handled and orderBy "createdate desc,billno", both keys map to
        // wf_hicomment columns, so the main entity gets the order "createdate desc,billno".
        if(WfUtils.isEmpty(orderBy)){
            return;
        }
        String[] orderBys = orderBy.split(",");
        String entityNumber = entityQueryParams.getMainEntityQueryParams().getEntityNumber();
        Map<String, String> fieldsMappiang = getFilterFieldsMapping(queryType, false, billEntity);
        StringBuilder orderSql = new StringBuilder();
        for(int i= 0; i<orderBys.length;i++){

            // Items look like "field direction". Blank tokens are dropped so repeated spaces still
            // give the name at index 0 and the direction, if any, at index 1.
            List<String> list = Arrays.asList(orderBys[i].split(" "));
            List<String> tokens = list.stream().filter(s -> s != null && s.trim().length() > 0).collect(Collectors.toList());
            String name = tokens.get(0);
            String fieldName = fieldsMappiang.get(name);
            // Fallback for a name that is not a mapping key: the name is split on ".f" and the
            // part after it is looked up. For example, "a.fbillno" is looked up as billno.
            if(WfUtils.isEmpty(fieldName)){
                String[] names =  name.split("\\.f");
                if(names.length>1){
                    fieldName = fieldsMappiang.get(names[1]);
                }
            }
            // Only the first occurrence of the entity prefix is removed. Items whose column is not
            // on the main entity are skipped, and the direction token, if present, is kept after
            // the column.
            if(WfUtils.isNotEmpty(fieldName) && fieldName.contains(entityNumber)){
                fieldName = fieldName.replaceFirst(entityNumber+"\\.","");
                fieldName = tokens.size() > 1 ? fieldName + " "+tokens.get(1) : fieldName;
                if(orderSql.length() > 0){
                    orderSql.append(",");
                }
                orderSql.append(fieldName);
            }
        }
        // With no usable item, the main entity's existing order is left unchanged.
        if(orderSql.length() > 0){
            entityQueryParams.getMainEntityQueryParams().setOrderBySql(orderSql.toString());
        }
    }


    /** 处理子实体查询数据 */
    protected List<MainEntityQueryParams> getSubEntityQueryObj(String queryType) {
        // toHandle, toApply and applyed return null. transferHandled adds the comment history
        // entity as a sub-entity, and handled, delegateHandled and any type not listed return an
        // empty list.
        List<MainEntityQueryParams> subEntityQueryParams = new ArrayList<>();
        switch (queryType){
            case "toHandle":
                return null;
            case "handled":
                break;
            case "transferHandled":
                subEntityQueryParams.add(new MainEntityQueryParams("wf_hicomment"));
                break;
            case "delegateHandled":
                break;
            case "toApply":
                return null;
            case "applyed":
                return null;
        }
        return subEntityQueryParams;
    }

    /** 获取过滤参数字段集合 */
    protected Map<String, String> getFilterFieldsMapping(String queryType, boolean isFromCount, String billEntity) {
        // Keys are form field names and values are "entity.column" strings, or table alias and
        // column for the toHandle family. Any type not listed gets an empty map, so callers using
        // it drop every filter and sort item.
        Map<String, String> formFieldMapSQLFiled = new HashMap<>(32);
        if ("handled".equals(queryType) || "transferHandled".equals(queryType) || "delegateHandled".equals(queryType)) {
            formFieldMapSQLFiled.put(CREATEDATE, "wf_hicomment.createdate");
            formFieldMapSQLFiled.put(BILLNO, "wf_hicomment.billno");
            formFieldMapSQLFiled.put("entitynumber", "wf_hicomment.entitynumber");
            // The later put under SUBJECT uses the same key, so subject finally maps to
            // wf_hicomment.currentsubject, not to this column.
            formFieldMapSQLFiled.put("subject", "wf_hicomment.SUBJECT");
            formFieldMapSQLFiled.put(ENTITYNAME, "wf_hicomment.entityname");
            formFieldMapSQLFiled.put(HANDLESTATE, "wf_hicomment.handlestate");
            // With the display setting on, name keys point at the formatted name columns instead
            // of the raw ones.
            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put(STARTNAME, "wf_hicomment.startnameformat");
                formFieldMapSQLFiled.put(SENDERNAME, "wf_hicomment.sendernameformat");
            } else {
                formFieldMapSQLFiled.put(STARTNAME, "wf_hicomment.startname");
                formFieldMapSQLFiled.put(SENDERNAME, "wf_hicomment.sendername");
            }
            // This runs after the display-setting branch, so for transferHandled the sender is
            // always the comment's assignee and the creation date comes from the handle log.
            if ("transferHandled".equals(queryType)) {
                formFieldMapSQLFiled.put(SENDERNAME, "wf_hicomment.assignee");
                formFieldMapSQLFiled.put(CREATEDATE, "wf_taskhandlelog.createdate");
            }
            if ("delegateHandled".equals(queryType)) {
                formFieldMapSQLFiled.put("trustee", "wf_taskhandlelog.assignee");
            }
            formFieldMapSQLFiled.put(PRESENTASSIGNEE, "wf_hicomment.presentassignee");
            formFieldMapSQLFiled.put(SUBJECT, "wf_hicomment.currentsubject");
            formFieldMapSQLFiled.put("name", "wf_hicomment.activityname");
            formFieldMapSQLFiled.put("id", "wf_hicomment.taskid");
            formFieldMapSQLFiled.put(ENDTIME, "wf_hicomment.time");
            // Business fields are added after the standard keys, so a business field with the same
            // key replaces the standard mapping.
            if(WfUtils.isNotEmpty(billEntity)){
                formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hicomment", billEntity));
            }
            // Count queries leave currentsubject out of the map, so it can be neither filtered nor
            // sorted on.
            if (!isFromCount) {
                formFieldMapSQLFiled.put(CURRENTSUBJECT, "wf_hicomment.currentsubject");
            }
        } else if ("toApply".equals(queryType)) {
            formFieldMapSQLFiled.put("id", "wf_execution_tc.id");
            formFieldMapSQLFiled.put(CREATEDATE, "wf_execution_tc.createdate");
            formFieldMapSQLFiled.put(BILLNO, "wf_execution_tc.billno");
            formFieldMapSQLFiled.put("entitynumber", "wf_execution_tc.entitynumber");
            formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "wf_execution_tc.entrabillname");
            formFieldMapSQLFiled.put("entrabillname", "wf_execution_tc.entrabillname");
            formFieldMapSQLFiled.put(ACTIVITYNAMESHOW, "wf_execution_tc.activityname");
            formFieldMapSQLFiled.put("activityname", "wf_execution_tc.activityname");
            formFieldMapSQLFiled.put(SUSPENSIONSTATE, "wf_execution_tc.suspensionstate");
            formFieldMapSQLFiled.put(SUBJECTSHOW, "wf_execution_tc.subject");
            formFieldMapSQLFiled.put("subject", "wf_execution_tc.subject");
            formFieldMapSQLFiled.put("modifydate", "wf_execution_tc.modifydate");
            formFieldMapSQLFiled.put(PRESENTASSIGNEE, "wf_execution_tc.presentassignee");
            formFieldMapSQLFiled.put("priorityshow", "wf_execution_tc.priorityshow");
            formFieldMapSQLFiled.put("processtype", "wf_execution_tc.processtype");
        } else if ("applyed".equals(queryType)) {
            formFieldMapSQLFiled.put("id", "wf_hiprocinst.id");
            formFieldMapSQLFiled.put(CREATEDATE, "wf_hiprocinst.createdate");
            formFieldMapSQLFiled.put(ENDTIME, "wf_hiprocinst.endtime");
            formFieldMapSQLFiled.put("entitynumber", "wf_hiprocinst.entitynumber");
            formFieldMapSQLFiled.put(SUBJECTSHOW, "wf_hiprocinst.subject");
            formFieldMapSQLFiled.put("subject", "wf_hiprocinst.subject");
            formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "wf_hiprocinst.entrabillname");
            formFieldMapSQLFiled.put("entrabillname", "wf_hiprocinst.entrabillname");
            formFieldMapSQLFiled.put("proandversion", "wf_hiprocinst.name");
            formFieldMapSQLFiled.put(BILLNO, "wf_hiprocinst.billno");
            formFieldMapSQLFiled.put("priorityshow", "wf_hiprocinst.priorityshow");
        } else if ("toHandle".equals(queryType) || "transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            // Columns are qualified by table aliases a, b, c and cl rather than entity numbers. A
            // later put overrides an earlier one, as createdate does for toHandle and priority
            // does for the transfer and delegate variants.
            formFieldMapSQLFiled.put("id", "a.fid");
            formFieldMapSQLFiled.put(CREATEDATE, "a.fcreatedate");
            if ("toHandle".equals(queryType)) {
                formFieldMapSQLFiled.put(CREATEDATE, "c.fcreatedate");
            }
            formFieldMapSQLFiled.put(BILLNO, "a.fbillno");
            formFieldMapSQLFiled.put("biztraceno", "a.FBIZTRACENO");
            formFieldMapSQLFiled.put(SUBJECT, "b.FSUBJECT");
            formFieldMapSQLFiled.put(ENTITYNAME, "b.FENTITYNAME");
            formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
            formFieldMapSQLFiled.put(HANDLESTATE, "a.Fhandlestate");
            formFieldMapSQLFiled.put("name", "b.fname");
            formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
            formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
            formFieldMapSQLFiled.put("active", "a.FISACTIVE");
            formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
            formFieldMapSQLFiled.put("priority", "c.fpriority");
            formFieldMapSQLFiled.put("prioritynumber", "c.fpriority");

            if ("transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
                formFieldMapSQLFiled.put("priority", "a.fpriority");
                formFieldMapSQLFiled.put("prioritynumber", "a.fpriority");
            }
            formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put(STARTNAME, "b.fstartnameformat");
                if ("transferToHandle".equals(queryType)) {
                    formFieldMapSQLFiled.put(SENDERNAME, "c.fassigneeformat");
                } else {
                    formFieldMapSQLFiled.put(SENDERNAME, "b.fsendernameformat");
                }
            } else {
                formFieldMapSQLFiled.put(STARTNAME, "b.FSTARTNAME");
                if ("transferToHandle".equals(queryType)) {
                    formFieldMapSQLFiled.put(SENDERNAME, "c.fassignee");
                } else {
                    formFieldMapSQLFiled.put(SENDERNAME, "b.fsendername");
                }
            }
            formFieldMapSQLFiled.put(SUSPENSIONSTATE, "a.fsuspensionstate");
            formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");
            if(WfUtils.isNotEmpty(billEntity)){
                formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", billEntity));
            }
            if (!isFromCount) {
                formFieldMapSQLFiled.put(CURRENTSUBJECT, "cl.fcurrentsubject");
            }
        }
        return formFieldMapSQLFiled;
    }

    /**
     * Copies the businessFiledMap object from the extension-field lookup into a plain map. Each
     * value is cast to String, so a non-string value would throw ClassCastException.
     */
    private Map<String, String> getTaskBusinessSelectFields(String entityNumber, String billEntity) {
        Map<String,String> filed = new HashMap<>();
        JSONObject jsonObject = TaskExtendFieldUtil.getTaskBusinessEntityFields(entityNumber, billEntity);
        JSONObject businessFiledMap = jsonObject.getJSONObject("businessFiledMap");
        if (businessFiledMap.size() > 0) {
            for (Map.Entry<String, Object> entry : businessFiledMap.entrySet()) {
                filed.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return filed;
    }

    protected void getDelegateHandledResult(DynamicObjectCollection resultDynamicObjectCollection) {
        // The display setting is read once for all rows. When it is off, no row is changed.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
            // A non-empty formatted start name replaces startname, and null rows are skipped.
            if (resultDynamicObject != null && isDisplaySetting
                    && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                resultDynamicObject.set(STARTNAME, resultDynamicObject.getString("startnameformat"));
            }
            // Trustee and sender are only replaced when the formatted value is non-empty and not
            // the literal text "false".
            if (resultDynamicObject != null && isDisplaySetting
                    && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter"))
                    && !"false".equals(resultDynamicObject.getString("usernameformatter")))
            {
                resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
            }
            if (resultDynamicObject != null && isDisplaySetting
                    && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat"))
                    && !"false".equals(resultDynamicObject.getString("sendernameformat")))
            {
                resultDynamicObject.set(SENDERNAME, resultDynamicObject.getString("sendernameformat"));
            }
        }
    }

    /**
     * Replaces millisecond durations with hour strings that carry the localized hour label, and
     * returns at once for a null or empty collection.
     */
    protected void getApplyedResult(DynamicObjectCollection ret) {
        if(ret == null || ret.size() == 0){
            return;
        }
        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine",new Object[0]);
        for (DynamicObject object : ret) {
            Long handleTime = object.getLong("handletimemillis");
            // A missing handle time is shown as zero hours.
            if (WfUtils.isEmpty(handleTime)) {
                object.set("handletime", "0.00" + hour);
            }else {
                // Milliseconds are divided by 3,600,000 and rounded up to two decimals. For
                // example, 4,000,000 ms gives 1.111…, which becomes 1.12, while 5,400,000 ms gives
                // 1.5, printed as "1.5" because Double drops the trailing zero.
                double num = handleTime.longValue() / (1000 * 60 * 60.0);
                BigDecimal re = BigDecimal.valueOf(num);
                Double handleTimeDecimalRe = re.setScale(2, BigDecimal.ROUND_UP).doubleValue();
                object.set("handletime", handleTimeDecimalRe + hour);
            }
            // The total handling duration goes through the same hours conversion and rounding.
            Long totalhandleduration = object.getLong("totalhandledurationmillis");
            double num = totalhandleduration.longValue() / (1000 * 60 * 60.0);
            BigDecimal totalhandledurationDecimal = BigDecimal.valueOf(num);
            Double totalhandledurationDecimalRe = totalhandledurationDecimal.setScale(2, BigDecimal.ROUND_UP).doubleValue();
            object.set("totalhandleduration", totalhandledurationDecimalRe + hour);
        }
    }
}
