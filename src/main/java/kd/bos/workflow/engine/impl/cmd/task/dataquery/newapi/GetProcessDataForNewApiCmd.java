/*
 * Base command for message-center process data queries, driven by a queryType string and a
 * MessageCenterParams object that subclasses set before execute runs. Filters come from a fixed
 * type/executiontype condition for handled queries and from an optional saved filter scheme looked
 * up by id. buildQFilters passes these filters on as QFilters, while buildQFiltersToSql splits the
 * scheme into parts and has WorkflowFormService turn them into a SQL fragment with bound
 * parameters. Query rows are finally flattened into maps holding only the requested list fields,
 * plus a localized state description.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * Its own execute returns null, so a subclass supplies the query and fixes T to its result type;
 * queryType and messageCenterParams must be set first because every filter and result step reads
 * them.
 */
public class GetProcessDataForNewApiCmd<T> extends ProcessDataCollectorCmd {

    protected String queryType;

    protected MessageCenterParams messageCenterParams;

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        super.buildQueryFields(entityQueryParams);
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams){
        super.buildOrderBy(entityQueryParams);
    }


    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Collects filter parts in order: the handled-only restriction first, then the scheme
        // filter if one resolves; all are handed together to dealHandledQfilter with an empty last
        // argument.
        List<QFilter> filterScheme = new ArrayList();
        if ("handled".equals(queryType)) {
            List<Object> type = new ArrayList();
            type.add("message");
            type.add("comment");
            type.add("forceReject");
            type.add("coordinate");
            type.add("converted");
            type.add("event");
            List<Object> executionType = new ArrayList();
            executionType.add("byHand");
            executionType.add("byExpireAuto");
            executionType.add("skip");
            executionType.add("forceReject");
            executionType.add("jump");
            executionType.add("enterBoundary");
            executionType.add("frozen");
            executionType.add("abandon");
            executionType.add("cancel");
            executionType.add("addSignBefore");
            executionType.add("compensation");
            executionType.add("manualdraw");
            executionType.add("manualpush");
            // A handled row passes only when its type is in the first list and its executiontype
            // is in the second.
            filterScheme.add(new QFilter("type", "in", type).and(new QFilter("executiontype", "in", executionType)));
        }

        QFilter scheme = getSchemeQfilter();
        if (scheme != null) {
            filterScheme.add(scheme);
        }
        dealHandledQfilter(queryType, entityQueryParams, filterScheme, "");
    }


    @Override
    protected Map<String, Object> buildQueryResult(DynamicObjectCollection dynamicObjects) {
        // The result always carries a data key, so a null collection yields a map whose data is an
        // empty list rather than null.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> listRe = new ArrayList<>();
        result.put("data", listRe);
        if (dynamicObjects == null) {
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> re = new HashMap<>();
            // Only fields named in listFields are copied, in that order; null or empty names are
            // skipped.
            for (String fieldName : messageCenterParams.getListFields()) {
                if (WfUtils.isNotEmpty(fieldName)) {
                    Object value = dynamicObject.get(fieldName);
                    re.put(fieldName, value);
                    // Either state field also sets handlestatedesc; if both are listed, the one
                    // later in listFields wins because the key is overwritten. A null value is
                    // looked up as the empty string, which falls to default, so handlestate
                    // approve stores the approved label while a null handlestate stores null.
                    if ("handlestate".equals(fieldName) || "suspensionstate".equals(fieldName)) {
                        re.put("handlestatedesc", getHandleStateDesc(value == null ? "" : (String) value));
                    }
                }
            }
            listRe.add(re);
        }
        return result;
    }


    private String getHandleStateDesc(String handleState) {
        // Maps task handle states and the two SuspensionState constants to localized labels from
        // the bos-wf-engine resources; any other value, including the empty string, returns null.
        switch (handleState) {
            case "unConverted":
                return ResManager.loadKDString("待转换", "GetProcessDataForNewApiListCmd_5", "bos-wf-engine", new Object[0]);
            case "converting":
                return ResManager.loadKDString("转换中", "GetProcessDataForNewApiListCmd_7", "bos-wf-engine", new Object[0]);
            case "manualSuspended":
                return ResManager.loadKDString("已挂起", "GetProcessDataForNewApiListCmd_8", "bos-wf-engine", new Object[0]);
            case "willHandled":
                return ResManager.loadKDString("待处理", "GetProcessDataForNewApiListCmd_4", "bos-wf-engine", new Object[0]);
            case "willApproval":
                return ResManager.loadKDString("待审批", "GetProcessDataForNewApiListCmd_2", "bos-wf-engine", new Object[0]);
            case "handled":
                return ResManager.loadKDString("已处理", "GetProcessDataForNewApiListCmd_13", "bos-wf-engine", new Object[0]);
            case "terminate":
                return ResManager.loadKDString("已终止", "GetProcessDataForNewApiListCmd_12", "bos-wf-engine", new Object[0]);
            case "approve":
                return ResManager.loadKDString("已同意", "GetProcessDataForNewApiListCmd_9", "bos-wf-engine", new Object[0]);
            case "freeze":
                return ResManager.loadKDString("已冻结", "GetProcessDataForNewApiListCmd_3", "bos-wf-engine", new Object[0]);
            case "reject":
                return ResManager.loadKDString("已驳回", "GetProcessDataForNewApiListCmd_10", "bos-wf-engine", new Object[0]);
            case "forceReject":
                return ResManager.loadKDString("已强制驳回", "GetProcessDataForNewApiListCmd_11", "bos-wf-engine", new Object[0]);
            case "dismissed":
                return ResManager.loadKDString("被驳回", "GetProcessDataForNewApiListCmd_1", "bos-wf-engine", new Object[0]);
            case "converted":
                return ResManager.loadKDString("已转换", "GetProcessDataForNewApiListCmd_6", "bos-wf-engine", new Object[0]);
            case SuspensionState.ACTIVE:
                return ResManager.loadKDString("正在运行", "GetProcessDataForNewApiListCmd_14", "bos-wf-engine", new Object[0]);
            case SuspensionState.SUSPENDED:
                return ResManager.loadKDString("挂起", "GetProcessDataForNewApiListCmd_15", "bos-wf-engine", new Object[0]);
            default:
                return null;
        }
    }

    /**
     * 构建sql语句、参数
     */
    protected Map<String, List<Object>> buildQFiltersToSql(boolean isFormCount) {

        // Stays empty when no scheme resolves or when queryType matches neither branch below; the
        // caller treats an empty map as no filter SQL.
        Map<String, List<Object>> filterSqlAndParams = new HashMap<>();

        QFilter scheme = getSchemeQfilter();
        if (scheme == null) {
            return filterSqlAndParams;
        } else {
            if (scheme != null) {
                // recombine splits the scheme into separate conditions so each can be checked by
                // its property.
                QFilter[] schemes = scheme.recombine();
                List<QFilter> schemeList = new ArrayList<>();
                for (int i = 0; i < schemes.length; i++) {
                    // prioritynumber is kept only for toHandle, where its string value becomes an
                    // Integer before SQL is built, e.g. "3" becomes 3; for every other query type
                    // that condition is dropped.
                    if ("toHandle".equals(queryType) && "prioritynumber".equals(schemes[i].getProperty())) {
                        schemes[i].__setValue((Integer.parseInt((String) schemes[i].getValue())));
                    } else {
                        if ("prioritynumber".equals(schemes[i].getProperty())) {
                            continue;
                        }
                    }
                    schemeList.add(schemes[i]);
                }
                // The three pending query types use the builder keyed on wf_msg_center;
                // isFormCount is passed through unchanged.
                if ("toHandle".equals(queryType)
                        || "transferToHandle".equals(queryType)
                        || "delegateToHandle".equals(queryType)) {
                    filterSqlAndParams = WorkflowFormService.create().buildToHandleFilter(queryType, "wf_msg_center", schemeList, true, isFormCount);
                } else if ("transferHandled".equals(queryType) || ("handled".equals(queryType) || "delegateHandled".equals(queryType))
                        && (!WfConfigurationUtil.isHiTaskSingleTableQuery() || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) //开启单表查询和关闭归档历史任务数据均满足，不使用历史任务联查
                ) {
                    filterSqlAndParams = WorkflowFormService.create().buildHandledTaskFilter(queryType, schemeList, isFormCount);
                }

            }
        }
        return filterSqlAndParams;

    }

    protected QFilter getSchemeQfilter() {
        // A blank scheme id and an id with no stored scheme both give null, meaning no scheme
        // filter; otherwise the QFilter is built against the form the scheme belongs to.
        if (WfUtils.isNotEmpty(messageCenterParams.getScheme())) {
            FilterScheme scheme = FilterServiceHelper.getFilterSchemeById(messageCenterParams.getScheme());
            if (scheme == null) {
                return null;
            }
            return FilterServiceHelper.getQFilterByFilterScheme(scheme, scheme.getFormId(), null);
        }
        return null;
    }
}
