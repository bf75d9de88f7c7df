/*
 * Sends a warning or alarm message when a task's expire time control fires. It reloads the task,
 * skips Yunzhijia parent tasks, and finds the matching sendMessageExpire time control by notify
 * type and content. It then builds per-language content and title, either from the new template
 * JSON or from the multilingual config field, and expands expressions with
 * ExpressionCalculatorUtil. Receivers come from getUserId, the type from getMsgType and channels
 * from getMsgchannel before WFMessageServiceHelper sends. For parallel-audit Yunzhijia tasks, a
 * cache flag per parent task narrows the receivers on later sends.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.message.api.MsgTypeEnum;

/**
 * 超期操作：发送预警消息
 */
public class ExpireSendMessageOperation implements IExpireOperation {

    private static Log logger = LogFactory.getLog(ExpireSendMessageOperation.class);

    /**
     * Keys read both from params and from each time control's JSON config.
     */
    public static final String MSGCONTENT = "msgContent";
    public static final String NOTIFYTYPE = "notifyType";
    public static final String MSGCHANNEL = "msgChannel";

    /**
     * msgReceiver holds a comma-separated list of receiver types; msgReceiverPlugin names the
     * plugin used when that list contains plugin.
     */
    public static final String MSGRECEIVER = "msgReceiver";
    public static final String MSGRECEIVERPLUGIN = "msgReceiverPlugin";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {

        // Without params nothing is sent.
        if (params != null) {
            // 参数是多语言，拿到的是表达式，需要通过解析得到实际的通知内容
            String msgContent = params.get(MSGCONTENT).toString();
            String notifyType = params.get(NOTIFYTYPE).toString();
            String templateNumber = (String)params.get("templateNumber");
            // A missing task means it was already handled, so no message is sent.
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            if (task == null) {
                return;
            }

            // 云之家父任务不校验过期
            if (task.getCategory().equals("YunzhijiaTask") && WfUtils.isEmpty(task.getParentTaskId())) {
                return;
            }

            // The user task model is read using the task's own definition, instance and key; it is
            // later also read as a YunzhijiaTask for the sign type.
            UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
            List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
            String id = "";
            String cfg = "";
            // Picks the first sendMessageExpire time control whose config has the same notifyType
            // and the same msgContent value as params; its id and raw config feed the parsing
            // below. If none matches, both keep their initial values.
            if (tcs != null && !tcs.isEmpty()) {
                for (TimeControl tc : tcs) {
                    ExpireOperation op = tc.getOperation();
                    if (op != null && "sendMessageExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                        Map<String, String> config = SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                        if (StringUtils.isNotBlank(notifyType) && StringUtils.isNotBlank(msgContent) && notifyType.equals(config.get(NOTIFYTYPE)) && config.get(MSGCONTENT).equals(params.get(MSGCONTENT))) {
                            id = tc.getId();
                            cfg = op.getConfig();
                            break;
                        }
                    }
                }
            }
            // 通过表达式解析出对应的消息和语言
            ILocaleString parsedMsgContent = new LocaleString();
            ILocaleString parsedMsgTitle = new LocaleString();

            // New template format: the config's msgContent is itself a JSON object whose content
            // or title is an object keyed by language.
            boolean isTplNewMutil = Boolean.FALSE;
            JSONObject msgContentObj = new JSONObject();
            if (WfUtils.isNotEmpty(cfg)) {
                JSONObject mObject = JSONObject.parseObject(cfg);
                if (WfUtils.isNotEmptyForMap(mObject) && WfUtils.isJSONFormat(mObject.get(MSGCONTENT))) {
                    msgContentObj = mObject.getJSONObject(MSGCONTENT);
                    if (msgContentObj.get("content") instanceof JSONObject || msgContentObj.get("title") instanceof JSONObject) {
                        isTplNewMutil = Boolean.TRUE;
                    }
                }
            }
            if (isTplNewMutil) {
                JSONObject contentObj = msgContentObj.getJSONObject("content");
                // Merges per-language content and title into one map per language; for content
                // {zh_CN: A, en_US: B} and title {zh_CN: T}, it yields zh_CN → {content A, title
                // T} and en_US → {content B}.
                Map<String, Map<String, Object>> wrapMsg = new HashMap<>(contentObj != null ? contentObj.size() : 0);

                if (contentObj != null) {
                    Set<Entry<String, Object>> entryContent = contentObj.entrySet();
                    for (Entry<String, Object> entry : entryContent) {
                        Map<String, Object> msgLang = new HashMap<>();
                        msgLang.put("content", entry.getValue());
                        wrapMsg.put(entry.getKey(), msgLang);
                    }
                }

                JSONObject titleObj = msgContentObj.getJSONObject("title");

                Map<String, Object> msgLang = null;
                if (titleObj != null) {
                    Set<Entry<String, Object>> entryTitle = titleObj.entrySet();
                    for (Entry<String, Object> entry : entryTitle) {
                        msgLang = null;
                        // Reuses the language's entry if content already created one, so the title
                        // joins it instead of replacing it.
                        if (wrapMsg.get(entry.getKey()) != null) {
                            msgLang = wrapMsg.get(entry.getKey());
                        } else {
                            msgLang = new HashMap<>();
                        }
                        msgLang.put("title", entry.getValue());
                        wrapMsg.put(entry.getKey(), msgLang);
                    }
                }

                if (!wrapMsg.isEmpty()) {

                    Set<Entry<String, Map<String, Object>>> entryWrapMsg = wrapMsg.entrySet();
                    // Each non-empty content or title string is expanded for its language against
                    // the task's business key and entity number; a language with only a title gets
                    // no content entry.
                    for (Entry<String, Map<String, Object>> entry : entryWrapMsg) {
                        msgLang = entry.getValue();
                        String lang = entry.getKey();

                        Object content = msgLang.get("content");
                        if (WfUtils.isNotEmptyString(content)) {
                            parsedMsgContent.put(lang,
                                ExpressionCalculatorUtil.contentParser((String)content, task.getBusinessKey(), task.getEntityNumber(), task, lang, true));
                        }
                        Object title = msgLang.get("title");
                        if (WfUtils.isNotEmptyString(title)) {
                            parsedMsgTitle.put(lang,
                                ExpressionCalculatorUtil.contentParser((String)title, task.getBusinessKey(), task.getEntityNumber(), task, lang, true));
                        }
                    }
                }

            } else {

                // Older format: the whole config is a multilingual field, and each language's
                // value is a JSON config string holding its own msgContent.
                String configMultiKey =
                    String.format("%s.expireModel.timeControls.[%s].operation.config", task.getTaskDefinitionKey(), id);
                ILocaleString info = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), configMultiKey,
                    cfg);

                if (WfUtils.isNotEmpty(info)) {

                    for (Entry<String, String> entry : info.entrySet()) {
                        String data = entry.getValue();
                        if (WfUtils.isNotEmpty(data)) {
                            Map<String, Object> msg = SerializationUtils.fromJsonString(data, Map.class);
                            String msgInfo = (String)msg.get(MSGCONTENT);

                            // 兼容标题和内容分开配置的格式，解析失败时整体作为内容
                            if (WfUtils.isNotEmpty(msgInfo)) {
                                String content = null;
                                String title = null;
                                // msgContent may be a JSON object with content and title, each
                                // kept only if not blank; text that fails to parse becomes the
                                // content as a whole, with no title.
                                try {
                                    Map<String, Object> mct = SerializationUtils.fromJsonString(msgInfo, Map.class);
                                    content = StringUtils.isNotBlank(mct.get("content")) ? (String)mct.get("content") : null;
                                    title = StringUtils.isNotBlank(mct.get("title")) ? (String)mct.get("title") : null;
                                } catch (Exception e) {
                                    content = msgInfo;
                                }

                                if (WfUtils.isNotEmpty(content)) {
                                    parsedMsgContent.put(entry.getKey(),
                                        ExpressionCalculatorUtil.contentParser(content, task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                                }
                                if (WfUtils.isNotEmpty(title)) {
                                    parsedMsgTitle.put(entry.getKey(),
                                        ExpressionCalculatorUtil.contentParser(title, task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                                }
                            }
                        }
                    }
                }

            }

            // 判断是否会签的加签节点
            boolean isYunzhijiaNodeAndeParallel = task.getCategory().equals("YunzhijiaTask")
                && "parallelAudit".equalsIgnoreCase(((YunzhijiaTask)userTask).getSignType());

            /**
             * parallelAudit指定用户任务，仅定向发送一次
             */
            Long taskId = context.getTaskId();
            // 用于判断是否进行二次的处理人计算，会签的加签节点不重新计算处理人
            boolean onlyCalculatorParticipant = false;
            // For a parallelAudit Yunzhijia task, the cache flag of the parent task tells whether
            // an expire message was already sent for that parent; when set, getUserId skips the
            // plugin and process-starter receivers and drops the starter.
            if (isYunzhijiaNodeAndeParallel) {
                onlyCalculatorParticipant = WfCacheHelper.getSendExpireMessage(String.valueOf(task.getParentTaskId()));
            }
            // distinct removes ids that several receiver types yield, for example a starter who is
            // also a current participant.
            List<Long> userIds = getUserId(params, onlyCalculatorParticipant, task).stream().distinct().collect(Collectors.toList());
            // 消息中心构造
            String type = getMsgType(notifyType);
            // An explicit msgChannel param wins; otherwise the default channels of the message
            // type are used.
            String channelInfos = getMsgchannel(params.get(MSGCHANNEL), type);

            logger.info("send Message type :" + type + "channelInfo:" + channelInfos + "userId :" + WfUtils.listToString(userIds, ","));
            // Sends under the task id from context, with the parsed per-language content and title
            // and the optional templateNumber param.
            WFMessageServiceHelper.sendMessageForWarning(taskId, parsedMsgContent, parsedMsgTitle, userIds, null, channelInfos, type, templateNumber);

            // 新建过期提醒消息缓存
            if (isYunzhijiaNodeAndeParallel) {
                // Marks the parent task after sending, so the next send for that parent takes the
                // narrowed receiver path.
                WfCacheHelper.putSendExpireMessage(String.valueOf(task.getParentTaskId()));
            }
        }
    }

    /**
     * Returns the msgChannel param as a string when present, otherwise the channels registered for
     * the message type.
     */
    private String getMsgchannel(Object channels, String type) {
        if (channels == null) {
            return MessageCenterServiceHelper.getChannelsOfMsgType(type);
        }
        return (String)channels;
    }

    /**
     * 发送消息类型
     * 
     * @param notifyType 通知类型
     * @return 消息类型编码
     */
    private String getMsgType(String notifyType) {
        // Only afterDuration maps to ALARM; every other notify type, null included, is sent as
        // WARNING.
        if ("afterDuration".equals(notifyType)) {
            return MsgTypeEnum.ALARM.getNumber();
        }
        return MsgTypeEnum.WARNING.getNumber();
    }

    /**
     * 发送消息的处理者id
     * 
     * @param params 超期操作参数
     * @param onlyCalculatorParticipant 是否只计算参与人
     * @param task 当前任务
     * @return 接收人id
     */
    private List<Long> getUserId(Map<String, Object> params, boolean onlyCalculatorParticipant, TaskEntity task) {
        Object userType = params.get(MSGRECEIVER);
        List<Long> userIds = new ArrayList<>();
        // Without msgReceiver, the current task participants are the receivers and no calculation
        // is done.
        if (userType == null) {
            userIds = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId());
            return userIds;
        }
        // Each non-empty token of the comma list, such as processstart,curparticipant, adds one
        // participant model to pmes; empty tokens from doubled commas are skipped.
        String[] types = ((String)userType).split(",");
        List<ParticipantModelEntityImpl> pmes = new ArrayList<>();

        for (int i = 0; i < types.length; i++) {
            if (!types[i].isEmpty()) {
                ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
                // With onlyCalculatorParticipant set, plugin and processstart are not configured
                // and their model stays unset, yet it is still added to pmes.
                if (!onlyCalculatorParticipant && "plugin".equals(types[i])) {
                    p.setType("plugin");
                    p.setValue((String)params.get(MSGRECEIVERPLUGIN));
                } else if (!onlyCalculatorParticipant && "processstart".equals(types[i])) {
                    p.setRelationType("person");
                    p.setPersonRelation("self");
                    p.setReportType("admin_org");
                    p.setReferenceOrg("ENTI_orgfield");
                    p.setType("relation");
                    p.setReferencePerson("PROC_initiator");
                    p.setValue(ResManager.loadKDString("流程-发起人本人", "ExpireSendMessageOperation_4", "bos-wf-engine", new Object[0]));
                } else if ("curparticipant".equals(types[i])) {
                    userIds.addAll(TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId()));
                }
                pmes.add(p);
            }
        }
        // The calculator resolves all collected models against the business key and execution; on
        // the narrowed path, remove then drops one occurrence of the process starter's id.
        if (pmes.size() > 0) {
            ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
            userIds.addAll(participantCalculator.getUserIds(task.getBusinessKey(), task.getExecution(), pmes));
            if (onlyCalculatorParticipant && userIds.contains(task.getProcessInstance().getStartUserId())) {
                userIds.remove(task.getProcessInstance().getStartUserId());
            }
        }
        return userIds;
    }

    /**
     * sendMessageExpire is the operation number matched in the config lookup of execute.
     */
    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "sendMessageExpire");
        meta.put("name", ResManager.loadKDString("发送预警消息", "ExpireSendMessageOperation_1", "bos-wf-engine", new Object[0]));
        meta.put("formId", "wf_sendmsgoperation");
        return meta;
    }
}
