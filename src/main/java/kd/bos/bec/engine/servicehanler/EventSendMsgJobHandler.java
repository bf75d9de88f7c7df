/*
 * Sends notification messages for a business event job. The dispatch context is restored from the
 * job configuration, and the business keys are collected either from an entity event or from the
 * source job's event JSON. Recipients are computed for each key, then one MessageInfo per key is
 * built and sent in batch mode, or only the first key is used otherwise. Title and content
 * templates are parsed once into the shared cfgCollection map, which buildMessageInfo reads for
 * every key. Progress and failures accumulate in a StringBuilder that is logged and stored in the
 * event log in the finally block.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 事件发送消息
 *
 */
public class EventSendMsgJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Key for the email-specific content, used both inside the parsed message map and in
     * cfgCollection; EMAIL_TITLE plays the same role for the title.
     */
    private static final String EMAIL_CONTENT = "emailContent";

    private static final String EMAIL_TITLE = "emailTitle";

    /**
     * Identifier returned by getType, which ties job entries of this kind to this handler.
     */
    public static final String TYPE = "event-send-message";
    public static final String CFG_TITLE = "title";
    public static final String CFG_CONTENT = "content";
    public static final String CFG_RECEIVER = "receivervalue";
    public static final String CFG_NOTIFYTYPE = "notifytype";
    public static final String ERROR = "bos.wf.Event.sendMsgService.error";
    public static final String ERRORMESSAGE = "can not build messageinfo .";

    /**
     * Subscription-config key whose value is itself a JSON string describing how to build the bill
     * link; a CLASS entry in that JSON means the link is computed by a plugin.
     */
    public static final String URLVALUE = "urlvalue";
    public static final String CLASS = "class";

    /**
     * 配置参数的 key
     */
    private static final String KEYWORD = "key";
    /**
     * 配置参数的 value
     */
    private static final String VALUE = "value";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event operation service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Start time, kept so the finally block can report total elapsed milliseconds.
        long begin = System.currentTimeMillis();
        log.info(String.format("执行EventSendMsgJobHandler：%s", begin));
        // Restored before the try block, so a failure here propagates without an error message and
        // without an event log entry.
        EventDispatchContext edContext = restoreEventContext(configuration);
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行发送消息服务：", "EventSendMsgJobHandler_0",
                "bos-wf-engine"));
        // Stays null until buildEventLog succeeds; the finally block saves the log only when it is
        // non-null.
        EventLogEntity evtLog = null;
        List<String> businesskeys = new ArrayList<>();
        try {
            /* 若用户拦截了获取到的上下文，需重新设置进去*/
            if (WfUtils.isNotEmpty(configuration)) {
                this.changeContext(configuration, edContext);
            }
            evtLog = buildEventLog(edContext, job);
            //begin消息发送逻辑
            long beginSendMessage = System.currentTimeMillis();
            log.info(String.format("调用发送消息接口：%s", beginSendMessage));
            KDBizEvent event = edContext.getEvent();
            String entityNumber = "";
            // Entity events carry their own entity number and keys; for other events the keys are
            // filled from the source job's event JSON and the entity number stays empty.
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent)edContext.getEvent();
                entityNumber = entityEvent.getEntityNumber();
                businesskeys = entityEvent.getBusinesskeys();
            } else {
                String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
                buildBusinesskeys(json, businesskeys);
            }
            // The configuration is parsed again as a map, and its subscriptionConfig entry is a
            // nested JSON string. The batch and signalemail flags stay false when that entry or
            // the flag is absent.
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            boolean isBatch = false;
            boolean signleEmail = false;
            if (!payload.isEmpty()) {
                Map<String, Object> subscriptionConfig = SerializationUtils.fromJsonString((String) payload.get("subscriptionConfig"), Map.class);
                if (subscriptionConfig.get("batch") != null) {
                    isBatch = (boolean) subscriptionConfig.get("batch");
                }
                if (subscriptionConfig.get("signalemail") != null) {
                    signleEmail = (boolean) subscriptionConfig.get("signalemail");
                }
            }
            // The batch limit comes from the wf_confcenter row keyed batchSendMessageMaxCount;
            // with no row the limit is 150, while a stored value of 50 caps a batch at 50 keys.
            QFilter[] selectValueFilters = {new QFilter("key", "=", "batchSendMessageMaxCount")};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", selectValueFilters);
            Integer maxcount = 150;
            if (dynamicObject != null) {
                maxcount = Integer.valueOf(dynamicObject.get("value").toString());
            }

            //发送邮件时用到的url信息缓存起来，避免重复调用
            Map<String, Object> cfgCollection = new HashMap<>(16);
            String subscriptionCfg = edContext.getSubscriptionConfig();
            Map<String, Object> cfg = SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
            // The receiver spec is expanded into a map from business key to candidate user ids;
            // getEnableUserId later filters these per key.
            String receiver = (String)cfg.get("receivervalue");
            Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);

            Map<String, Object> msgMap = parseMessage(cfgCollection, cfg);
            Map<String, String> billUrlCollection = null;
            String emailTitle = "";
            String emailContent = "";
            //兼容老数据
            if (msgMap.get(EMAIL_TITLE) == null && msgMap.get(CFG_TITLE) != null && msgMap.get(EMAIL_CONTENT) == null && msgMap.get(CFG_CONTENT) != null) {
                emailTitle = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
                emailContent = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
            } else {
                emailTitle = WfUtils.mapToStr(msgMap.get(EMAIL_TITLE));
                emailContent = WfUtils.mapToStr(msgMap.get(EMAIL_CONTENT));
            }
            // Stored so the single-email branch of buildMessageInfo reads these values instead of
            // the general ones.
            cfgCollection.put(EMAIL_TITLE, emailTitle);
            cfgCollection.put(EMAIL_CONTENT, emailContent);
            //设置单据转单url信息
            String url = (String)cfg.get(URLVALUE);
            // With a class-based URL config, the plugin computes links for all keys at once into
            // billUrlCollection, keyed by business key. Otherwise the map stays null and
            // urlInfoBuild builds each link itself. The log line runs whenever a URL config
            // exists, whether or not the content holds a placeholder.
            if (!StringUtils.isBlank(url) && url != null) {
                //判断文本中是否包含{billformUrl},如果包含则处理url信息
                log.info(String.format("文本中包含链接:%s", emailContent));
                Map<String, Object> configMap = SerializationUtils.fromJsonString(url, Map.class);
                if (!(configMap.get(CLASS) == null)) {
                    billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                }
            }

            if (isBatch) {
                // Example: 200 keys with a limit of 150 sends only to the first 150. The sublist
                // is a view, so the loop iterates a copy.
                if (businesskeys.size() > maxcount) {
                    //支持批量发送消息的最大个数
                    businesskeys = businesskeys.subList(0, maxcount);
                }
                sb.append(String.format(ResManager.loadKDString("进行批量消息的发送,发送数量为:%s。发送消息的单据：",
                    "EventSendMsgJobHandler_11", "bos-wf-engine"), businesskeys.size()));

                List<String> copyBusinesskeys = new ArrayList<>(businesskeys);

                //遍历businesskey并进行发送消息的接口调用
                for (String businesskey : copyBusinesskeys) {
                    // Failures for one key are caught and logged inside batchSendMessage, so the
                    // remaining keys are still sent.
                    batchSendMessage(job, edContext, sb, businesskey, participantMap, billUrlCollection, cfgCollection, signleEmail);
                }

            } else {
                //不批量发送消息,只取第一个发送消息
                String businesskey = "";
                if (!businesskeys.isEmpty()) {
                    businesskey = businesskeys.get(0);
                }
                log.info(String.format("不批量发送消息,拿到的businesskey为：%s", businesskey));
                MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection, cfgCollection, signleEmail);
                MessageCenterServiceHelper.sendMessage(info);

            }

            long endSendMessage = System.currentTimeMillis();
            log.info(String.format("发送消息接口调用完成：%s", endSendMessage));
            sb.append(ResManager.loadKDString("发送信息耗时",
                "EventSendMsgJobHandler_9", "bos-wf-engine")).append(endSendMessage - beginSendMessage).append("ms。");
            //end消息发送

        } catch (Exception e) {
            // The failure is recorded and an error notification is attempted. If that notification
            // fails, only its stack trace is appended, and the original exception is rethrown so
            // the job itself is marked as failed.
            sb.append(String.format(ResManager.loadKDString("事件【发送信息%1$d】执行失败，原因：%2$s",
                "EventSendMsgJobHandler_5", "bos-wf-engine"), job.getId(), e.getMessage()));
            String errorMsg = this.formatExecptionMsg(job, edContext, e);
            try {
                this.sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：",
                    "EventSendMsgJobHandler_7", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
            }
            throw e;
        } finally {
            // This runs on success and failure alike, so the elapsed time and the collected text
            // always reach the logger, and reach the event log whenever one was built.
            long end = System.currentTimeMillis();
            log.info(String.format("EventSendMsgJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("执行sendmessagejobhandler耗时：", "EventSendMsgJobHandler_10",
                "bos-wf-engine")).append(end - begin).append("ms。");
            log.info(sb.toString());
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }

    }

    /**
     * 解析消息内容
     *
     * @param cfgCollection
     * @param cfg
     * @return
     */
    private Map<String, Object> parseMessage(Map<String, Object> cfgCollection, Map<String, Object> cfg) {
        // The content setting is either a JSON map holding keys such as title, content, emailTitle
        // and emailContent, or plain text from older data. When parsing fails, plain text such as
        // Hello becomes {content: Hello, title: cfg title}. The result is also stored under msgMap
        // for buildMessageInfo.
        String content = (String)cfg.get("content");
        Map<String, Object> msgMap = new HashMap<String, Object>(16);
        try {
            //兼容老数据
            msgMap = SerializationUtils.fromJsonString(content, Map.class);
        } catch (Exception e) {
            msgMap.put(CFG_CONTENT, content);
            msgMap.put(CFG_TITLE, (String)cfg.get(CFG_TITLE));
        }
        cfgCollection.put("msgMap", msgMap);
        return msgMap;
    }

    /**
     * 为批量消息的发送提供方法
     *
     * @param job
     * @param edContext
     * @param sb
     * @param businesskey
     * @param participantMap
     * @param billUrlCollection
     * @param cfgCollection
     */
    private void batchSendMessage(EvtJobEntity job, EventDispatchContext edContext, StringBuilder sb, String businesskey, Map<String, List<Long>> participantMap, Map<String, String> billUrlCollection, Map<String, Object> cfgCollection, boolean signleEmail) {
        // This never throws. On success the key and a comma are appended to the job log; on
        // failure the key and the exception message are appended instead.
        try {
            MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection, cfgCollection, signleEmail);
            MessageCenterServiceHelper.sendMessage(info);
            sb.append(businesskey).append(",");
        } catch (Exception e) {
            sb.append(ResManager.loadKDString("单据", "EventSendMsgJobHandler_12",
                "bos-wf-engine")).append(businesskey).append(ResManager.loadKDString("发送消息失败，原因",
                "EventSendMsgJobHandler_13", "bos-wf-engine")).append(e.getMessage())
                .append("。");
        }
    }

    /**
     * 处理包含url信息的文本
     *
     * @param url
     * @param vs
     * @param obj
     * @param businesskey
     * @return
     */
    private String urlInfoBuild(String url, VariableScope vs, DynamicObject obj, String businesskey, Map<String, String> billUrlCollection) {
        // The URL config is parsed on every call. A class entry returns the plugin-computed link
        // for this key, which is null if the plugin gave none. Otherwise the link is built from
        // the business object and scope when a scope exists, and the result is empty when the
        // config or scope is missing.
        Map<String, Object> configMap =
            SerializationUtils.fromJsonString(url, Map.class);
        if (configMap != null && !(configMap.get(CLASS) == null)) {
            return billUrlCollection.get(businesskey);
        } else if (configMap != null && vs != null) {
            return WfUtils.buildUrlInfo(obj, vs, configMap, businesskey);
        }
        return "";
    }

    /**
     * 发信模板内容中包含{billformUrl}标识更替为相应的url信息
     *
     * @param content
     * @param buildUrlInfo
     * @return
     */
    private String setContent(String content, String buildUrlInfo) {
        // Replaces the link that carries the {billformUrl} placeholder with the real URL, choosing
        // the pattern by the shape of the content.
        log.info(String.format("替换{billformUrl}前内容为：%s", content));
        // Content wrapped in braces is multilingual JSON, where quotes inside the HTML are
        // escaped. This pattern matches from href up to "{billformUrl}\" and writes a
        // single-quoted href, so no unescaped double quote lands in the JSON.
        if (content.startsWith("{") && content.endsWith("}")) {
            //多语文本
            return content.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
        }
        // For plain HTML, the double-quoted href value of an anchor holding the placeholder is
        // replaced while the "<a ... href=" prefix is kept through group 1. For example, <a
        // href="x{billformUrl}y"> becomes <a href="URL">.
        return content.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
    }

    /**
     * 构造消息内容
     *
     * @param edContext
     * @param job
     * @param businesskey
     * @param participantMap
     * @param billUrlCollection
     * @param cfgCollection
     * @param signleEmail
     * @return
     */
    private MessageInfo buildMessageInfo(EventDispatchContext edContext, EvtJobEntity job, String businesskey, Map<String, List<Long>> participantMap, Map<String, String> billUrlCollection, Map<String, Object> cfgCollection, boolean signleEmail) {
        // Returns null when the event has no subscription config. The language is read first
        // because the non-entity branch passes it to the template scope.
        String subscriptionCfg = edContext.getSubscriptionConfig();
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isEmpty(subscriptionCfg)) {
            return null;
        }
        MessageInfo info = new MessageInfo();
        Map<String, Object> cfg = SerializationUtils.fromJsonString(subscriptionCfg, Map.class);

        KDBizEvent event = edContext.getEvent();
        String channel = (String)cfg.get(CFG_NOTIFYTYPE);
        log.info(String.format("选择的消息渠道为:%s", channel));
        String[] channelArray = new String[0];
        if (StringUtils.isNotBlank(channel)) {
            channelArray = channel.split(",");
        }
        // Counts as a single email channel only when the notify type has exactly two
        // comma-separated entries and the second is an email channel. For example, mcenter,email
        // splits into two entries and email is tested; a single channel never matches.
        boolean isSingleEmailChannel = StringUtils.isNotBlank(channel)
            && channelArray.length == 2
            && WfUtils.isEmailChannel(channelArray[1]);
        String entityNumber = "";
        String url = (String)cfg.get(URLVALUE);
        String title = null;
        String content = null;
        if (isSingleEmailChannel) {
            title = (String)cfgCollection.get(EMAIL_TITLE);
            content = (String)cfgCollection.get(EMAIL_CONTENT);
        } else {
            Map<String, Object> msgMap = (Map<String, Object>)cfgCollection.get("msgMap");
            title = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
            content = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
        }
        // For entity events the business object is loaded by key and entity number. The
        // placeholder is replaced before the templates are parsed, so the parsed content already
        // holds the real URL. When the content has no placeholder, the link is attached as the
        // content URL instead.
        if (event instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent)event;
            entityNumber = entityEvent.getEntityNumber();
            BusinessModelVariableScope bvs = new BusinessModelVariableScope(businesskey, entityNumber);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
            if (isSingleEmailChannel && !StringUtils.isBlank(url) && url != null) {
                String buildUrlInfo = urlInfoBuild(url, bvs, obj, businesskey, billUrlCollection);
                //判断文本中是否包含{billformUrl},如果包含则处理url信息，否则将url信息传递下去
                log.info(String.format("富文本中包含链接:%s", content));
                if (content.contains("{billformUrl}")) {
                    content = setContent(content, buildUrlInfo);
                    log.info(String.format("替换{billformUrl}后内容为：%s", content));
                } else {
                    info.setContentUrl(buildUrlInfo);
                    info.setMobContentUrl(buildUrlInfo);
                }
            }
            wrapMessageInfoMutil(title, content, businesskey, entityNumber, bvs, info);
            // Non-email channels never rewrite the content; the link is only attached as the
            // desktop and mobile content URL, after template parsing.
            if (!isSingleEmailChannel && !StringUtils.isBlank(url) && url != null) {
                String buildUrlInfo = urlInfoBuild(url, bvs, obj, businesskey, billUrlCollection);
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);
            }

        } else {
            // Non-entity events build their template scope from the source event JSON and pass the
            // current language as a transient variable. The entity number is derived from the link
            // only when a placeholder was replaced, and otherwise stays empty.
            String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            VariableScope vs = new EventModelVariableScope(json);
            vs.setTransientVariable("lang", lang);
            if (isSingleEmailChannel && !StringUtils.isBlank(url)) {
                log.info(String.format("富文本中包含链接:%s", content));
                String buildUrlInfo = urlInfoBuild(url, vs, null, businesskey, billUrlCollection);
                if (content.contains("{billformUrl}")) {
                    entityNumber = getEntityNumberFromUrl(buildUrlInfo);
                    content = setContent(content, buildUrlInfo);
                    log.info(String.format("替换{billformUrl}后内容为：%s", content));
                } else {
                    info.setContentUrl(buildUrlInfo);
                    info.setMobContentUrl(buildUrlInfo);
                }
            }
            WfUtils.wrapMessageInfoMutil(title, content, vs, info);
            if (!isSingleEmailChannel && !StringUtils.isBlank(url)) {
                String buildUrlInfo = urlInfoBuild(url, vs, null, businesskey, billUrlCollection);
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);
            }
        }

        // An absent notify type defaults to the message center; otherwise the full comma-separated
        // channel string is passed through.
        if (channel == null) {
            info.setNotifyType("mcenter");
        } else {
            info.setNotifyType(channel);
        }
        info.setType("message");
        info.setMessageTag(WfUtils.getPromptWordLocaleString("业务事件中心",
            "EventSendMsgJobHandler_8", "bos-wf-engine"));
        // Only participants of this business key whose accounts are enabled become recipients; a
        // key with no enabled users yields an empty list.
        List<Long> users = new ArrayList<>();
        getEnableUserId(businesskey, participantMap, users);

        info.setUserIds(users);
        // 设置单发邮件
        info.setSignleEmail(signleEmail);
        info.setEntityNumber(entityNumber);
        return info;
    }

    /**
     * 判断接收人是否可用
     *
     * @param businesskey
     * @param participantMap
     * @param users
     */
    private void getEnableUserId(String businesskey, Map<String, List<Long>> participantMap, List<Long> users) {
        // Participant ids for the key are checked in one call, which returns an enabled flag per
        // id. Only ids flagged true are added, in the map's iteration order.
        Map<Long, Boolean> userEnable = UserServiceHelper.isUserEnable(participantMap.get(businesskey));
        Iterator<Map.Entry<Long, Boolean>> entrieIter = userEnable.entrySet().iterator();
        while (entrieIter.hasNext()) {
            Map.Entry<Long, Boolean> entry = entrieIter.next();
            if (entry.getValue()) {
                users.add(entry.getKey());
            }
        }
    }

    /**
     * 多语模板处理
     *
     * @param title
     * @param content
     * @param businesskey
     * @param entityNumber
     * @param bvs
     * @param messageInfo
     */
    private static void wrapMessageInfoMutil(String title, String content, String businesskey, String entityNumber, BusinessModelVariableScope bvs, MessageInfo messageInfo) {
        // Resolves the title and content templates against the business object and variable scope
        // into locale strings on the message. The business object is looked up again here,
        // separately from the one loaded in buildMessageInfo.
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        WorkflowService service = (WorkflowService)ServiceFactory.getService("WorkflowService");
        RepositoryService repositoryService = service.getRepositoryService();
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businesskey, entityNumber);
        // When neither value is a JSON object, both are treated as single-language templates of
        // older data and parsed under the current request language only.
        if (!WfUtils.isJSONObject(title) && !WfUtils.isJSONObject(content)) {
            //兼容老数据
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("lang", lang);
            emailContentLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(content, dynamicObject, bvs, param, false).getParsedContent());
            emailTitleLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(title, dynamicObject, bvs, param, false).getParsedContent());
        } else {

            // Multilingual values map a language code to a template. For example,
            // {"zh_CN":"…","en_US":"…"} yields two locale items, and each template is parsed with
            // its own language passed as the lang parameter.
            JSONObject contentObj = JSONObject.parseObject(content);
            Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetContent) {
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", entry.getKey());
                emailContentLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String)entry.getValue(), dynamicObject, bvs, param, false).getParsedContent());
            }

            JSONObject titleObj = JSONObject.parseObject(title);
            Set<Map.Entry<String, Object>> entrySetTitle = titleObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetTitle) {
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", entry.getKey());
                emailTitleLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String)entry.getValue(), dynamicObject, bvs, param, false).getParsedContent());
            }
        }
        // The locale strings replace any title and content already on the message; the content
        // URLs set by the caller are left untouched.
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);
    }
}
