/*
 * Builds the approval record list for a no-code flow business object. Detail log rows are first
 * loaded, filtered by business key and entity number and sorted newest first. Rows for activities
 * that are still open are then added after them. Each open-activity row is filled with its task's
 * handle state and category, the operation type from the process variable "_operation_", the
 * process name, and the ids, names and avatars of its task participants.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * @Description 低代码获取流程处理分录信息
 */
public class NoCodeFlowApprovalRecords implements Command<DynamicObjectCollection> {
    private String businessKey;
    private String entityNumber;

    public NoCodeFlowApprovalRecords(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        StringBuilder filterSql = new StringBuilder();
        List<Object> paramsList = new ArrayList<>();
        // Each condition is added only when its value is non-empty, keeping the placeholders and
        // paramsList in step; if both values are empty, no extra condition is added.
        if (WfUtils.isNotEmpty(businessKey)) {
            filterSql.append(" and a.fbusinesskey = ? ");
            paramsList.add(businessKey);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            filterSql.append(" and a.fentitynumber = ? ");
            paramsList.add(entityNumber);
        }
        DynamicObjectCollection results = commandContext.getDetailLogEntityManager().getDetailLogList(filterSql.toString(), paramsList, "a.fcreatedate desc ");
        // Open-activity rows are appended after the sorted log rows, so they end up at the end of
        // the list rather than being merged into the date order.
        queryCurrentInfo(commandContext, results);
        return results;
    }

    /**
     * 查询当前待处理信息（如果存在待处理任务的情况下）
     *
     * @param results
     */
    private void queryCurrentInfo(CommandContext commandContext, DynamicObjectCollection results) {
        // An activity counts as open when it has no end time and a non-zero task id.
        QFilter f1 = new QFilter("businessKey", "=", businessKey);
        QFilter f2 = new QFilter("entitynumber", "=", entityNumber);
        QFilter f3 = new QFilter("endTime", "is null", null);
        QFilter f4 = new QFilter("taskId", "!=", 0L);
        // The empty-string columns reserve fields that are filled in later with set, so every
        // returned row has the same shape.
        DynamicObjectCollection cl = QueryServiceHelper.query(
                EntityNumberConstant.getHiActInstEntityNumber(SeparateStorageType.NOCODE.getKey()),
                "id,taskid taskId,processinstanceid procinstId,processdefinitionid procdefId,activityid activityId,activityname activityName," +
                        "entitynumber entityNumber,businesskey businessKey,createdate createDate,'' processName,'' assigneeId,'' assigneeAvatar,'' assignee," +
                        "'' handleState,'' category,'' opinion,'' errorMessage,'' channel,'' messageId,'' nodeBusinessKey,'' nodeEntityNumber ",
                new QFilter[]{f1, f2, f3, f4}, "createdate desc");
        if (WfUtils.isNotEmptyForCollection(cl)) {
            // Sets make sure that each task, process definition and process instance is looked up
            // only once.
            Set<Long> taskIds = new HashSet<>(cl.size());
            Set<Long> procdefIds = new HashSet<>(cl.size());
            Set<Long> procInstIds = new HashSet<>(cl.size());
            for (DynamicObject obj : cl) {
                taskIds.add(obj.getLong("taskId"));
                procdefIds.add(obj.getLong("procdefId"));
                procInstIds.add(obj.getLong("procinstId"));
            }
            // 查询流程操作类型
            Map<Long, String> opMap = packageOperationType(procInstIds);
            // 查询流程名称
            Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
            // 查询任务信息
            Map<Long, TaskEntity> taskMap = new HashMap<>(taskIds.size());
            // Tasks missing from the result leave handleState and category empty on their rows.
            if (CollectionUtil.isNotEmpty(taskIds)) {
                List<Long> ids = new ArrayList<>(taskIds);
                ids.addAll(taskIds);
                List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds(ids);
                for (TaskEntity entity : taskEntities) {
                    taskMap.put(entity.getId(), entity);
                }
            }
            for (DynamicObject obj : cl) {
                Long taskId = obj.getLong("taskId");
                // 处理数据
                if (WfUtils.isNotEmptyForMap(taskMap)) {
                    TaskEntity entity = taskMap.get(taskId);
                    if (entity != null) {
                        obj.set("handleState", entity.getHandleState()); // 处理状态
                        obj.set("category", entity.getCategory());
                        // Only UserTask nodes carry their own business key and entity number on
                        // the row.
                        if ("UserTask".equalsIgnoreCase(entity.getCategory())) {
                            obj.set("nodeBusinessKey", entity.getBusinessKey());
                            obj.set("nodeEntityNumber", entity.getEntityNumber());
                        }
                    }
                }
                // channel and processName stay null when no matching variable or definition is
                // found.
                obj.set("channel", opMap.get(obj.getLong("procinstId"))); // 操作类型
                obj.set("processName", procdefMap.get(obj.getLong("procdefId"))); // 流程名称
                // 处理待办任务的当前参与人
                packageCurrentParticipantInfo(commandContext, obj);
            }
            results.addAll(cl);
        }
    }

    private static Map<Long, String> packageOperationType(Set<Long> procInstIds) {
        Map<Long, String> opMap = new HashMap<>(procInstIds.size());
        // If an instance has more than one "_operation_" row, the last one read is kept.
        QFilter q1 = new QFilter("processInstanceId", "in", procInstIds);
        QFilter q2 = new QFilter("name", "=", "_operation_");
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiVariableInstEntityNumber(SeparateStorageType.NOCODE.getKey()),
                "processInstanceId,textValue", new QFilter[]{q1, q2});
        if (WfUtils.isEmptyForCollection(cl)) {
            return opMap;
        }
        for (DynamicObject obj : cl) {
            opMap.put(obj.getLong("processInstanceId"), obj.getString("textValue"));
        }
        return opMap;
    }

    /**
     * 处理当前待办任务的参与人信息
     *
     * @param commandContext
     * @param obj
     */
    private static void packageCurrentParticipantInfo(CommandContext commandContext, DynamicObject obj) {
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByTaskId(obj.getLong("taskId"));
        StringBuilder assigneeIdSb = new StringBuilder(); // 参与人id
        StringBuilder assigneeSb = new StringBuilder(); // 参与人名称
        StringBuilder assigneeAvatarSb = new StringBuilder(); // 参与人头像
        for (IdentityLinkEntity identityLink : identityLinks) {
            // Every value is followed by a comma, and removeCommas strips the final one.
            assigneeIdSb.append(identityLink.getUserId()).append(",");
            assigneeSb.append(identityLink.getUserName()).append(",");
            // 查询用户信息获取头像
            Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(identityLink.getUserId());
            // An avatar is added only when user info is found, so the avatar list can be shorter
            // than the id list and its positions may not line up with it.
            if (WfUtils.isNotEmptyForMap(map)) {
                assigneeAvatarSb.append(map.get("imgUrl")).append(",");
            }
        }
        obj.set("assigneeId", removeCommas(assigneeIdSb));
        obj.set("assignee", removeCommas(assigneeSb));
        obj.set("assigneeAvatar", removeCommas(assigneeAvatarSb));
    }

    /**
     * 去掉末尾逗号
     *
     * @param sb StringBuilder
     * @return String
     */
    private static String removeCommas(StringBuilder sb) {
        // Drops the last character, for example "1,2," becomes "1,2"; an empty builder gives an
        // empty string.
        String str = "";
        if (WfUtils.isNotEmptyString(sb)) {
            str = sb.toString();
            str = str.length() != 0 ? str.substring(0, str.length() - 1) : "";
        }
        return str;
    }
}
