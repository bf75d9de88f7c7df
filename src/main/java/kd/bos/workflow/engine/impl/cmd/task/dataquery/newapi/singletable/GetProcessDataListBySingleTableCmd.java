/*
 * Builds and runs a paged single-table query of workflow task and process rows for one user, and
 * returns the rows as a result map. The constructor fills in the user and the page size on the
 * caller's MessageCenterParams. execute then fills an EntityQueryParams in a fixed order: query
 * type, user, main entity settings, the "pc" end type, filters, paging, columns and sort. It runs
 * GetProcessAndTaskDatasCmd with those settings and reshapes the rows for the query type before
 * the parent's buildQueryResult finishes the map. Requested list fields are mapped to real
 * columns, and sort entries are kept only if they pass an identifier and direction check.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * @Description: 任务单表查询cmd
 */
public class GetProcessDataListBySingleTableCmd extends GetProcessDataForNewApiCmd<Map<String, Object>> {

    public GetProcessDataListBySingleTableCmd(String queryType, MessageCenterParams messageCenterParams) {

        // A blank user id falls back to the user of the current request, so callers may leave it
        // out; note that the caller's params object itself is changed.
        if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
            messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
        }

        // A limit of zero counts as unset and becomes a page of 20 rows.
        if (messageCenterParams.getLimit() == 0) {
            messageCenterParams.setLimit(20);
        }
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }


    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(queryType);
        entityQueryParams.setUserId(messageCenterParams.getUserId());
        // The main entity settings must exist before buildQueryFields and getQueryFields run,
        // because both read its entity number and rewrite its column list.
        entityQueryParams.setMainEntityQueryParams(this.getMainEntityQueryObj(queryType));
        entityQueryParams.setEndType("pc");

        buildQFilters(entityQueryParams);

        entityQueryParams.setLimit(messageCenterParams.getLimit());
        entityQueryParams.setStart(messageCenterParams.getStart());
        // Columns are built before the sort, and both come after filters and paging; each step
        // only adds to the shared entityQueryParams.
        buildQueryFields(entityQueryParams);
        buildOrderBy(entityQueryParams);

        GetProcessAndTaskDatasCmd cmd = new GetProcessAndTaskDatasCmd(entityQueryParams);
        DynamicObjectCollection datas = cmd.execute(commandContext);

        // Rows are post-processed here, so an empty or null result never reaches the per-type
        // handlers.
        return buildQueryResult(datas);
    }

    /**
     * 解析SORTFIELDS，使其变成一个可用的SQL
     *
     * @param sortFields sortfields数组
     * @return sql语句
     */
    private String parseSortFields(Map<String, String> sortFields) {
        // Joins each accepted entry as " field direction" with commas between them; for example
        // {createdate: "desc", "a b": "asc"} gives " createdate desc", because "a b" fails the
        // field pattern. If no entry passes, the result is an empty string.
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, String> entry : sortFields.entrySet()) {
            if (!isOrderByEntry(entry)) {
                continue;
            }
            if (str.length() > 0) {
                str.append(",");
            }
            str.append(" ").append(entry.getKey().trim()).append(" ").append(entry.getValue().trim());
        }
        return str.toString();
    }

    private static boolean isOrderByEntry(Map.Entry<String, String> entry) {
        String field = entry.getKey();
        String direction = entry.getValue();
        // After trimming, the field must start with a letter or underscore and then hold only
        // letters, digits, underscores or dots, so "t.createdate" passes and "createdate;" fails;
        // a null key or value is rejected.
        if (field == null || direction == null || !field.trim().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            return false;
        }
        String dir = direction.trim();
        // The direction may be empty, "asc" or "desc" in any case, so "DESC" passes and "desc
        // nulls first" is rejected.
        return dir.isEmpty() || "asc".equalsIgnoreCase(dir) || "desc".equalsIgnoreCase(dir);
    }

    /**
     * 构建查询的列，如果不设置默认查询所有列
     *
     * @param entityQueryParams
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // For handled, toApply and applyed, getQueryFields first replaces the column list with the
        // mapped list fields, and type-specific aliased columns are then appended; other query
        // types keep their columns unchanged.
        String queryField = "";
        switch (queryType) {
            case "handled":
                getQueryFields(entityQueryParams);
                // The type column is exposed as d_type because getHandledTaskResult reads it under
                // that name.
                queryField += "type d_type,time";
                break;
            case "toApply":
                getQueryFields(entityQueryParams);
                // These aliases give each row handletime and totalhandleduration columns;
                // getToApplyResult later overwrites handletime whenever createdate is present.
                queryField += "activityid totalhandleduration,activityid handletime";
                break;
            case "applyed":
                getQueryFields(entityQueryParams);
                //如果开启了工作日历 按照工作日历 计算耗时, 否则按照自然日
                boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
                // handletimemillis comes from realdurationinmillis only when both work-calendar
                // settings are on; otherwise it uses durationinmillis.
                if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
                    queryField += "realdurationinmillis handletimemillis ,";
                } else {
                    queryField += "durationinmillis handletimemillis,";
                }
                queryField += "durationinmillis totalhandledurationmillis,";
                queryField += "durationinmillis duration, realdurationinmillis realduration,businesskey handletime,businesskey totalhandleduration";
                break;
            default:
                break;
        }

        if (WfUtils.isNotEmpty(queryField)) {
            // The extra columns are appended after the current column list with a comma, so the
            // mapped fields stay first.
            queryField = entityQueryParams.getMainEntityQueryParams().getQueryALLFields() + "," + queryField;
            entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryField);
        }
    }


    private void getQueryFields(EntityQueryParams entityQueryParams) {
        // Copying into a set collapses duplicate field names. A name is kept only if the form
        // mapping gives a column containing the entity number; that prefix is stripped and the
        // pair is added as "column alias". For example, entity wf_task with subject ->
        // wf_task.subject adds "subject subject".
        Set<String> listFields = new HashSet<>(messageCenterParams.getListFields());
        Map<String, String> formFieldMap = getFilterFieldsMapping(queryType, false, "");
        String entityNumber = entityQueryParams.getMainEntityQueryParams().getEntityNumber();
        // Only the entity number is ever used as a key, so this map holds at most one comma-joined
        // column string.
        Map<String, String> fileds = new HashMap<>();
        for (String fieldName : listFields) {
            String newName = formFieldMap.get(fieldName);
            if (WfUtils.isNotEmpty(newName) && newName.contains(entityNumber)) {
                newName = newName.replace(entityNumber + ".", "");
                String queryField = fileds.get(entityNumber);
                if (WfUtils.isEmpty(queryField)) {
                    queryField = newName + " " + fieldName;
                } else {
                    queryField += "," + newName + " " + fieldName;
                }
                fileds.put(entityNumber, queryField);
            }
        }
        if (fileds != null && fileds.size() > 0) {
            String mainField = fileds.get(entityQueryParams.getMainEntityQueryParams().getEntityNumber());
            // If no requested field maps, the column list set earlier is left as it was.
            if (WfUtils.isNotEmpty(mainField)) {
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(mainField);
            }
        }
    }


    /********************************************查询条件构建****************************************************************/
    /**
     * 构建其他查询条件,含里面整个给到数据层的其他filter
     *
     * @param entityQueryParams
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {

        super.buildQFilters(entityQueryParams);
    }


    /********************************************查询条件构建END****************************************************************/

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        // Accepted entries are joined as "field direction" without a leading space; for example
        // {createdate: "desc", priority: ""} gives "createdate desc,priority ". The order of sort
        // keys follows the map's own iteration order.
        StringBuilder orderBy = new StringBuilder();
        Map<String, String> orderByFields = messageCenterParams.getOrderByFields();
        if (orderByFields != null && orderByFields.size() > 0) {
            for (Map.Entry<String, String> entry : orderByFields.entrySet()) {
                if (!isOrderByEntry(entry)) {
                    continue;
                }
                if (orderBy.length() > 0) {
                    orderBy.append(",");
                }
                orderBy.append(entry.getKey().trim()).append(" ").append(entry.getValue().trim());
            }
            if (orderBy.length() > 0) {
                // The sort string is handed on only when at least one entry passes, so an empty or
                // all-invalid map adds no ordering.
                dealOrderBySqlFields(queryType, entityQueryParams, orderBy.toString(), "");
            }
        }
    }

    /**
     * Each handler changes the rows in place; query types not listed here are returned unchanged.
     */
    private DynamicObjectCollection buildResult(DynamicObjectCollection dynamicObjects) {
        switch (queryType) {
            case "handled":
                getHandledTaskResult(dynamicObjects);
                break;
            case "delegateHandled":
                getDelegateHandledResult(dynamicObjects);
                break;
            case "toApply":
                getToApplyResult(dynamicObjects);
                break;
            case "applyed":
                getApplyedResult(dynamicObjects);
                break;
            default:

                break;
        }

        return dynamicObjects;
    }


    private void getHandledTaskResult(DynamicObjectCollection ret) {
        // 处理type不在枚举变量里的数据
        for (DynamicObject d : ret) {
            String d_type = d.getString("d_type");
            // Only coordinate and forceReject rows get a new HANDLESTATE; coordinate shows as
            // "handled", forceReject keeps its own type, and all other rows keep the queried
            // value.
            if ("coordinate".equals(d_type)) {
                d.set("HANDLESTATE", "handled");
            } else if ("forceReject".equals(d_type)) {
                d.set("HANDLESTATE", d_type);
            }
        }
    }

    /**
     * 待提交查询结果特殊处理
     *
     * @param ret
     */
    private void  getToApplyResult(DynamicObjectCollection ret) {
        for (DynamicObject o : ret) {
            if (o.containsProperty("createdate")) {
                Date date = o.getDate("createdate");
                if (date != null) {
                    // Elapsed milliseconds from creation to now, formatted by WfUtils.formatTime;
                    // rows without a createdate property or with a null date keep the queried
                    // handletime.
                    long totalDuration = WfUtils.now().getTime() - date.getTime();
                    String totalHour = WfUtils.formatTime(totalDuration);
                    o.set("handletime", totalHour);
                }
            }
        }
    }

    @Override
    protected Map<String, Object> buildQueryResult(DynamicObjectCollection rows) {
        Map<String, Object> result = new HashMap<>();
        // A null or empty result returns a map whose "data" key is null, and both the per-type and
        // parent processing are skipped.
        if (rows == null || rows.size() == 0) {
            result.put("data", null);
            return result;
        }
        //1、特殊接口本身的队列的取值等；
        DynamicObjectCollection dynamicObjects = buildResult(rows);
        //2、抽掉底层取值相同的部分
        return super.buildQueryResult(dynamicObjects);
    }

}
