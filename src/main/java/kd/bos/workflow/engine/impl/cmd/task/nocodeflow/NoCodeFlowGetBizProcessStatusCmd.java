/*
 * Returns, for each given business key, the status of its no-code flow processes. Running root
 * executions are read first and recorded with their suspension state and its caption. Finished
 * historic process instances are read next and recorded with their end type code and a localized
 * name. The running step must go first, because the finished step skips any process instance
 * already listed for that key.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class NoCodeFlowGetBizProcessStatusCmd implements Command<Map<String, List<BizProcessStatus>>>, Serializable {
    private String[] businessKeys = null;

    public NoCodeFlowGetBizProcessStatusCmd(String[] businessKeys) {
        // The array is copied, so later changes by the caller do not affect the query.
        this.businessKeys = businessKeys.clone();
    }

    @Override
    public Map<String, List<BizProcessStatus>> execute(CommandContext commandContext) {
        Map<String, List<BizProcessStatus>> resultMap = new HashMap<>();
        // 查询进行时流程
        getInProcessApplyProcessStatus(resultMap);
        // 查询结束时流程
        getApplyedProcessStatus(resultMap);
        return resultMap;
    }

    /**
     * 获取进行时的流程状态
     *
     * @param map statusMap
     */
    private void getInProcessApplyProcessStatus(Map<String, List<BizProcessStatus>> map) {
        // Only active root executions (parentId 0) of no-code flows are read, newest first, so
        // each key's list starts in creation-descending order.
        QFilter q1 = new QFilter("businessKey", "in", businessKeys);
        QFilter q2 = new QFilter("active", "=", Boolean.TRUE);
        QFilter q3 = new QFilter("parentId", "=", 0L);
        QFilter q4 = new QFilter("processtype", "=", ModelType.NoCodeFlow.name());
        DynamicObjectCollection cl = QueryServiceHelper.query("wf_execution", "businesskey, suspensionstate, processinstanceid",
                new QFilter[]{q1, q2, q3, q4}, "createdate desc");
        if (WfUtils.isEmptyForCollection(cl)) {
            return;
        }
        for (DynamicObject obj : cl) {
            String businessKey = obj.getString("businessKey");
            // An existing list is reused so that several instances under one key add up in one
            // list.
            List<BizProcessStatus> list = map.get(businessKey);
            if (CollectionUtil.isEmpty(list)) {
                list = new ArrayList<>(map.size());
            }
            String processStatus = obj.getString("suspensionstate");
            String processStatusName = SuspensionState.SuspensionStateUtil.getStateCaption(processStatus);
            Long processInstanceId = obj.getLong("processinstanceid");
            list.add(new BizProcessStatus(processStatus, processStatusName, processInstanceId));
            map.put(obj.getString("businesskey"), list);
        }
    }

    /**
     * 获取结束流程的审批状态
     *
     * @param map statusMap
     */
    private void getApplyedProcessStatus(Map<String, List<BizProcessStatus>> map) {
        QFilter q1 = new QFilter("businessKey", "in", businessKeys);
        QFilter q2 = new QFilter("processtype", "=", ModelType.NoCodeFlow.name());
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant
                        .getHiProcInstEntityNumber(SeparateStorageType.NOCODE.getKey()), "id, businesskey, endtype",
                new QFilter[]{q1, q2}, "createdate desc");
        if (WfUtils.isEmptyForCollection(cl)) {
            return;
        }
        for (DynamicObject obj : cl) {
            String businessKey = obj.getString("businessKey");
            List<BizProcessStatus> list = map.get(businessKey);
            if (CollectionUtil.isEmpty(list)) {
                list = new ArrayList<>(map.size());
            }
            Long processInstanceId = obj.getLong("id");
            // isAdd stops an instance that was already recorded from the running query from being
            // added a second time.
            if (isAdd(list, processInstanceId)) {
                String processStatus = obj.getString("endtype");
                list.add(new BizProcessStatus(processStatus, getEndTypeName(processStatus), processInstanceId));
                map.put(obj.getString("businesskey"), list);
            }
        }
    }

    /**
     * Scans the list and compares process instance ids with equals, returning false on the first
     * match.
     */
    private boolean isAdd(List<BizProcessStatus> bizProcesses, Long processInstanceId) {
        boolean isAdd = Boolean.TRUE;
        for (BizProcessStatus status : bizProcesses) {
            if (status.getProcessInstanceId().equals(processInstanceId)) {
                isAdd = Boolean.FALSE;
                break;
            }
        }
        return isAdd;
    }

    /**
     * 结束流程的状态名称
     *
     * @param endType 结束类型
     * @return 名称
     */
    private static String getEndTypeName(String endType) {
        // Maps end type codes 10, 20, 25, 30, 40, 50, 60, 70, 80 and 90 to localized captions; for
        // example "30" gives the approval-termination caption, and any other code gives an empty
        // string.
        String processName = "";
        switch (endType) {
            case "10":
                // 结束流程
                processName = ResManager.loadKDString("正常结束", "GetBizProcessStatusCmd_1", "bos-wf-engine");
                break;
            case "20":
                processName = ResManager.loadKDString("提交撤回结束", "GetBizProcessStatusCmd_2", "bos-wf-engine");
                break;
            case "30":
                // 终止流程
                processName = ResManager.loadKDString("审批终止", "GetBizProcessStatusCmd_3", "bos-wf-engine");
                break;
            case "40":
                // 管理员终止
                processName = ResManager.loadKDString("管理员强制终止", "GetBizProcessStatusCmd_4", "bos-wf-engine");
                break;
            case "50":
                processName = ResManager.loadKDString("例外终止", "GetBizProcessStatusCmd_5", "bos-wf-engine");
                break;
            case "60":
                // 整单撤回
                processName = ResManager.loadKDString("整单撤回终止", "GetBizProcessStatusCmd_6", "bos-wf-engine");
                break;
            case "25":
                // 终止流程
                processName = ResManager.loadKDString("终止", "GetBizProcessStatusCmd_7", "bos-wf-engine");
                break;
            case "70":
                processName = ResManager.loadKDString("父流程跳转结束", "GetBizProcessStatusCmd_8", "bos-wf-engine");
                break;
            case "80":
                // 父流程终止结束
                processName = ResManager.loadKDString("父流程终止结束", "GetBizProcessStatusCmd_9", "bos-wf-engine");
                break;
            case "90":
                // 父流程整单撤回结束
                processName = ResManager.loadKDString("父流程整单撤回结束", "GetBizProcessStatusCmd_10", "bos-wf-engine");
                break;
            default:
                break;
        }
        return processName;
    }
}
