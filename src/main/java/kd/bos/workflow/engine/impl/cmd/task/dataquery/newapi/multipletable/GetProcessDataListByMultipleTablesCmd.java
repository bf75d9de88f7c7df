/*
 * Runs a paged message-center task query for one user, picking the source table by queryType. The
 * constructor fills in defaults. execute then turns the inherited scheme filter and the caller's
 * sort map into SQL text and parameters, and hands them to the task or historic-task entity
 * manager method for that query type. The rows are then formatted by the inherited
 * buildQueryResult. Sort fields are screened before any reach the ORDER BY builder.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class GetProcessDataListByMultipleTablesCmd extends GetProcessDataForNewApiCmd<Map<String, Object>> {


    /**
     * Defaults are written back into the caller's MessageCenterParams: an empty user id becomes
     * the current request user, and a limit of 0 becomes 20, so each query asks for a bounded
     * page.
     */
    public GetProcessDataListByMultipleTablesCmd(String queryType, MessageCenterParams messageCenterParams) {
        if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
            messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
        }
        if (messageCenterParams.getLimit() == 0) {
            messageCenterParams.setLimit(20);
        }
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        DynamicObjectCollection datas = null;
        // Only the two delegate query types ask the filter builder for the form-count variant.
        boolean isFormCount = false;
        if ("delegateHandled".equals(queryType)
                || "delegateToHandle".equals(queryType)) {
            isFormCount = true;
        }

        Map<String, List<Object>> filterSqlAndParams = super.buildQFiltersToSql(isFormCount);
        String filterSql = "";
        List<Object> params = new ArrayList<>();
        // Only the first map entry is used: its key is the WHERE fragment and its value the bound
        // parameters; with no entry the query runs with empty SQL and no parameters.
        if (!filterSqlAndParams.isEmpty()) {
            Map.Entry<String, List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
            filterSql = entry.getKey();
            params = entry.getValue();
        }

        String orderSql = buildOrderByToSql();
        // Pending query types read from the task entity manager and handled ones from the historic
        // task manager; an unrecognized queryType leaves datas null, which returns an empty data
        // list.
        if ("toHandle".equals(queryType)) {

            datas = commandContext.getTaskEntityManager().getToHandleTasksByParticipantIdForMC(
                    String.valueOf(messageCenterParams.getUserId()), "", "", messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql,"pc", params,orderSql);

        } else if ("transferToHandle".equals(queryType)) {

            datas = commandContext.getTaskEntityManager().getTransferToHandleTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql, params, orderSql);

        } else if ("delegateToHandle".equals(queryType)) {

            datas = commandContext.getTaskEntityManager().getDelegateToHandleTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql, params, orderSql);

        } else if ("handled".equals(queryType)) {

            datas = commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(String.valueOf(messageCenterParams.getUserId()), "", "", messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql, params, orderSql);

        } else if ("transferHandled".equals(queryType)) {

            datas = commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql, params, orderSql);

        } else if ("delegateHandled".equals(queryType)) {

            datas = commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql, params, orderSql);

        }
        return buildQueryResult(datas);
    }

    private String buildOrderByToSql(){
        String orderSql = "";
        // No sort map, an empty one, or one where every entry is rejected gives an empty string,
        // so no ORDER BY is built.
        if(messageCenterParams.getOrderByFields() != null && messageCenterParams.getOrderByFields().size() > 0){
            String sortFields = parseSortFields(messageCenterParams.getOrderByFields());
            if (!sortFields.isEmpty()) {
                orderSql = WorkflowFormService.create().buildOrderByToSql(queryType, sortFields);
            }
        }
        return orderSql;
    }

    private String parseSortFields(Map<String,String> sortFields){
        StringBuilder str = new StringBuilder();
        // Entries are joined in the map's iteration order. Example: {createdate: " DESC ", "a;b":
        // asc, title: up} gives "createdate DESC", since a;b fails the name check and up is not a
        // direction.
        for(Map.Entry<String,String> sort:sortFields.entrySet()){
            String field = sort.getKey();
            // A null direction counts as empty, so only the field name is appended.
            String direction = sort.getValue() == null ? "" : sort.getValue().trim();
            if (!isFieldName(field)) {
                continue;
            }
            if (!direction.isEmpty() && !"asc".equalsIgnoreCase(direction) && !"desc".equalsIgnoreCase(direction)) {
                continue;
            }
            if (str.length() > 0) {
                str.append(",");
            }
            str.append(field);
            if (!direction.isEmpty()) {
                str.append(" ").append(direction);
            }
        }
        return str.toString();
    }

    /**
     * Accepts only letters, digits, underscores and dots, so t.createdate passes while a space,
     * quote or semicolon rejects the field.
     */
    private static boolean isFieldName(String field) {
        if (field == null || field.isEmpty()) {
            return false;
        }
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
