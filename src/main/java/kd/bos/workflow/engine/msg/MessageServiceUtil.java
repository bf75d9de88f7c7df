package kd.bos.workflow.engine.msg;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the message channels.
 */
public class MessageServiceUtil {

	private MessageServiceUtil() {
	}

	/** The links in the to-do's content take the channel's domain (msgDomain), as its URL does. */
	public static void updateToDoMsgContent(MsgChannelInfo config, ToDoInfo todoInfo) {
		replaceDomains(config, todoInfo.getContent());
	}

	/** The links in the message's content take the channel's domain (msgDomain), as its URL does. */
	public static void updateToDoMsgContent(MsgChannelInfo config, MessageInfo messageInfo) {
		replaceDomains(config, messageInfo.getMessageContent());
	}

	/**
	 * msgDomain is either one domain, which replaces this server's domain, or a JSON object from
	 * each domain to the one replacing it.
	 */
	private static void replaceDomains(MsgChannelInfo config, ILocaleString content) {
		// Without settings, content or a config string, the content is left as it is.
		if (config == null || content == null || WfUtils.isEmpty(config.getConfig())) {
			return;
		}
		String msgDomain = JSONObject.parseObject(config.getConfig()).getString("msgDomain");
		if (WfUtils.isEmpty(msgDomain)) {
			return;
		}
		// The plain form maps this server's domain to msgDomain, both passed through addSlash. In
		// the JSON form, keys and values are used as written.
		Map<String, Object> domains = WfUtils.isJSONFormat(msgDomain) ? JSONObject.parseObject(msgDomain)
				: Collections.singletonMap(RevProxyUtil.addSlash(UrlService.getDomainContextUrl()),
						RevProxyUtil.addSlash(msgDomain));
		// Changes the content's texts in place, for every language.
		content.replaceAll((lang, text) -> {
			for (Map.Entry<String, Object> domain : domains.entrySet()) {
				// Replacements run one after another in the map's iteration order. A replacement
				// text that contains a later key is replaced again.
				text = text == null ? null : text.replace(domain.getKey(), String.valueOf(domain.getValue()));
			}
			return text;
		});
	}

	/** The service keeping the users' task-centre counts. */
	public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
		// Looked up anew on each call.
		return ServiceFactory.getService(MessageQuantitySummaryServcie.class);
	}
}
