/*
 * Builds approval-record entries for two node kinds: call activities, which start a subprocess,
 * and RPA tasks. Each constant implements two factories. One builds a record from a live historic
 * activity instance; the other builds one from a history query row. Both fill an
 * ApprovalRecordItem with user-zone times, labels and a group key that clusters related records.
 * The shared MMDDHHMM pattern and getState serve both constants, and getTypes lists each
 * constant's type string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * Each constant's type string matches its constant name, so callers can compare a node type
 * against getTypes().
 */
public enum UnusualApprovalRecord implements UnusualApprovalRecordInterface{

    /**
     * 子流程节点
     */
    CallActivity("CallActivity") {
        // Returns null when the activity has no called subprocess instance. Otherwise the result
        // starts as SSC state name 1 and is replaced only when the subprocess is suspended or can
        // no longer be found.
        @Override
        public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
            // Needs an active command context, because the execution lookup further down goes
            // through it.
            CommandContext commandContext = Context.getCommandContext();
            ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
            approvalRecordItem.setActivityId(historicActivityInstanceEntity.getActivityId());
            //当前任务创建时间
            Date time = historicActivityInstanceEntity.getCreateDate();
            if(time!= null){
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                approvalRecordItem.setFormatTime(userZoneDate.getTime());
                // Formats the user-zone date with MM/dd HH:mm, so 5 March 14:07 becomes "03/05
                // 14:07"; formatTime holds the same shifted instant in epoch milliseconds.
                approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
            }
            approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
            // 流程名称为子流程名称 审批类型为审批中
            Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
            if(WfUtils.isNotEmpty(subProcessInstanceId)){
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);
                // The message is the subprocess's main process name, read from the BPMN model of
                // the subprocess instance.
                approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
                approvalRecordItem.setCallActivity(true);
                String activityId = historicActivityInstanceEntity.getActivityId();
                // The add-sign message is read from the parent process's model, because the call
                // activity node lives there and not in the subprocess.
                approvalRecordItem.setAddSignMsg(getAddSignMsg(historicActivityInstanceEntity.getProcessInstanceId(), activityId));
                approvalRecordItem.setHandleState("willApproval");
                approvalRecordItem.setNodeType(activityId);
                approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));
                // A trailing space is appended to the activity name, the same as in the history
                // path.
                approvalRecordItem.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue()+" ");
                // The lookup uses the subprocess instance id as an execution id. No execution
                // means the subprocess has ended, so the item is labelled approved; a running,
                // unsuspended one keeps the default result with decision type wait.
                ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(subProcessInstanceId);
                if (executionEntity != null) {
                    if(SuspensionState.SUSPENDED.equals(executionEntity.getSuspensionState())){
                        approvalRecordItem.setResult(getState("suspended"));
                    }else{
                        approvalRecordItem.setDecisionType("wait");
                    }
                }else{
                    approvalRecordItem.setResult(getState("approved"));
                }
                // Grouping by subprocess instance id clusters every record of that subprocess
                // under one heading.
                approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
                return approvalRecordItem;
            }
            return null;
        }

        // A row counts only when fsubprocessinstanceid is non-empty and not "0"; otherwise null is
        // returned. The id must parse as a long for the model lookup.
        @Override
        public ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            String subProcessInstanceId = row.getString("fsubprocessinstanceid");
            if(WfUtils.isNotEmpty(subProcessInstanceId) && !"0".equals(subProcessInstanceId)) {
                ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
                approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
                approvalRecordItem.setCallActivity(true);
                approvalRecordItem.setProcInstId(subProcessInstanceId);
                approvalRecordItem.setActivityName(row.getString("factivityname") + " ");
                //复用group 审批记录分组使用子流程id
                approvalRecordItem.setGroup(subProcessInstanceId);
                //父流程id
                String activityId = row.getString("factivityid");
                // fprocinstid is the parent process instance, whose model holds the call activity
                // with the add-sign message.
                String addSignMsg = getAddSignMsg(row.getLong("fprocinstid"), activityId);
                approvalRecordItem.setAddSignMsg(addSignMsg);
                approvalRecordItem.setNodeType(activityId);
                approvalRecordItem.setActivityId(activityId);
                approvalRecordItem.setUserNameFormat(row.getString("fusernameformatter"));
                //当前任务创建时间
                Date time = row.getDate("ftime");
                // A time in ftime means the node is finished: the result becomes SSC state name 2
                // with decision approve. Without a time, only the default state name is set and
                // all time fields stay empty.
                if (time != null) {
                    approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                    Date userZoneDate = WfUtils.getUserZoneDate(time);
                    approvalRecordItem.setFormatTime(userZoneDate.getTime());
                    approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
                    approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
                    approvalRecordItem.setDecisionType("approve");
                }else{
                    approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
                }
                return approvalRecordItem;
            }
            return null;
        }

        // activityId must name a CallActivity in the given process's model, because the flow
        // element is cast to it. The message is picked by the current request language key, or is
        // "" when no messages are configured.
        private String getAddSignMsg(Long processInstanceId, String activityId){
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
            CallActivity callActivity = (CallActivity) bpmnModel.getFlowElement(activityId);
            String addSignMsg = callActivity.getAddSignMsg() != null && !callActivity.getAddSignMsg().isEmpty()? callActivity.getAddSignMsg().get(RequestContext.get().getLang().toString()) : "";
            return addSignMsg;
        }
    },


    /**
     * RPA任务
     */
    RPATask("RPATask") {
        // Builds a fixed RPA entry: grouped by the historic activity instance id, with the
        // standard start-RPA message text and the RPA avatar. No result or decision type is set.
        @Override
        public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
            ApprovalRecordItem item = new ApprovalRecordItem();
            item.setGroup(String.valueOf(historicActivityInstanceEntity.getId()));
            item.setActivityId(historicActivityInstanceEntity.getActivityId());
            item.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue());
            item.setTime(WfUtils.parseToUserZoneDateString(historicActivityInstanceEntity.getCreateDate()));
            item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());
            item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
            return item;
        }

        // Maps a history row column by column; the RPA avatar replaces any user avatar.
        @Override
        public ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
            //操作标识id
            approvalRecordItem.setCommentId(String.valueOf(row.get("fid")));
            approvalRecordItem.setBizIdentifyKey(row.getString("fbizidentifykey"));
            // ftaskid must be present, since toString is called on the fetched Long.
            approvalRecordItem.setTaskId(row.getLong("ftaskid").toString());
            //审批记录类型 待审批 待处理 可转签 更多 撤回
            approvalRecordItem.setHandleState(row.getString("handlestate"));
            // Rich-text content takes precedence, and plain fmessage is used only when it is
            // empty.
            String richTextMessage = row.getString("richTextMessage");
            if (WfUtils.isNotEmpty(richTextMessage)) {
                approvalRecordItem.setMessage(richTextMessage);
            } else {
                approvalRecordItem.setMessage(row.getString("fmessage"));
            }

            approvalRecordItem.setBusinessKey(row.getString("fbusinesskey"));
            approvalRecordItem.setEntityNumber(row.getString("fentitynumber"));

            // The result name gets a leading space, while activity names get a trailing one.
            approvalRecordItem.setResult(" " + row.getString("fresultname"));
            approvalRecordItem.setDecisionType(row.getString("fdecisiontype"));
            //当前任务创建时间
            Date time = row.getDate("ftime");
            if(time != null){
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                approvalRecordItem.setFormatTime(userZoneDate.getTime());
                approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
            }
            approvalRecordItem.setActivityId(row.getString("factivityid"));
            //审批节点名称
            approvalRecordItem.setActivityName(row.getString("factivityname") + " ");
            //审批节点的子节点名称
            approvalRecordItem.setSubactivityname(row.getString("subactivityname") + " ");
            Long ownerId = row.getLong("fownerid");
            // Only positive owner ids are stored, so 0 or null leaves the item without a
            // delegating owner.
            if(WfUtils.isNotEmpty(ownerId) && ownerId > 0){
                //委托人id
                approvalRecordItem.setOwnerId(ownerId);
            }
            //审批人id
            Long userId = row.getLong("fuserid");
            // userStr is set only for positive ids, but userId is always copied, even when null or
            // 0.
            if(WfUtils.isNotEmpty(userId) && userId > 0){
                approvalRecordItem.setUserStr(userId + "");
            }
            approvalRecordItem.setUserId(userId);
            String userNameFormatter = row.getString("fusernameformatter");
            approvalRecordItem.setUserNameFormat(userNameFormatter);
            //审批人名称
            String userName = ParticipantHelper.getUserName(row.getString("fassignee"), userNameFormatter);
            // 是否有委托
            ILocaleString assignorNameFormat = ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(), ownerId, row.getLong("ftaskid"));
            // 委托人名称
            String assignorName = ParticipantHelper.getUserName(row.getString("assignorname"), assignorNameFormat.getLocaleValue());
            // Delegation is flagged only when both an owner id and a resolved assignor name exist.
            // The displayed assignee then becomes the combined name built in "replace" mode.
            if(!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)){
                approvalRecordItem.setDelegate(true);
                userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
            }
            approvalRecordItem.setAssignee(userName);

            //提交和保存的记录按提交分组
            if("submit".equals(row.getString("resultNumber")) || "save".equals(row.getString("resultNumber"))){
                approvalRecordItem.setGroupDecisionType("submit");
            }
            // fgroupid must be non-null. When it is empty or "0", the record groups under its own
            // fid, so fid 123 gives group "123"; fgroupid 456 gives group "456".
            String parentTaskId = row.get("fgroupid").toString();
            if(WfUtils.isEmpty(parentTaskId) || "0".equals(parentTaskId)){
                approvalRecordItem.setGroup(String.valueOf(row.get("fid")));
            }else {
                approvalRecordItem.setGroup(parentTaskId);
            }
            //查看日志链接
            approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));
            approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
            String actType = row.getString("facttype");
            // The node type comes from the row's facttype column, not from the activity id.
            approvalRecordItem.setNodeType(actType);
            approvalRecordItem.setTerminalWay(row.getString("fterminalway"));
            return approvalRecordItem;
        }
    };


    /**
     * Identifies the node kind; getType returns it and getTypes collects it.
     */
    public String type;

    /**
     * 日期格式
     */
    private final static String MMDDHHMM = "MM/dd HH:mm";

    UnusualApprovalRecord(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the type strings in declaration order, giving ["CallActivity", "RPATask"] with the
     * list sized to the number of constants.
     */
    public static List<String> getTypes(){
        UnusualApprovalRecord[] values = UnusualApprovalRecord.values();
        List<String> types = new ArrayList<>(values.length);
        for (UnusualApprovalRecord value : values) {
            types.add(value.getType());
        }
        return types;
    }





    /**
     * 获取审批类型的中文名称
     *
     * @param state 审批类型的值
     * @return String
     */
    private static String getState(String state) {
        // The first five codes match case-insensitively, so "APPROVED" also maps to the approved
        // label. "suspended" and "manualSuspended" match only with exact case. Within this enum
        // only "suspended" and "approved" are passed in.
        if ("dismissed".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine", new Object[0]);
        }

        if ("willApproval".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine", new Object[0]);
        }

        if ("willHandled".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine", new Object[0]);
        }

        if ("freeze".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine", new Object[0]);
        }

        if ("approved".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[0]);
        }

        if ("suspended".equals(state)) {
            return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine", new Object[0]);
        }
        if("manualSuspended".equals(state)){
            return ResManager.loadKDString("已手动挂起","ApprovalRecordCmd_12","bos-wf-engine", new Object[0]);
        }
        // Unknown codes, and "SUSPENDED" in upper case, are returned unchanged as the label text.
        return state;
    }


}
