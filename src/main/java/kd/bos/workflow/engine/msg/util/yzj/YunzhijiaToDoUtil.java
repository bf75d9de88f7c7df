package kd.bos.workflow.engine.msg.util.yzj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Helpers of the yunzhijia to-dos and messages.
 */
public class YunzhijiaToDoUtil {

	private YunzhijiaToDoUtil() {
	}

	/**
	 * Splits the message by the deliver rules of its channel: with maxReceivers, into messages of
	 * at most that many users each. The parts share the message's params, so what is recorded on
	 * them (successSendUser, userFilter) is kept on the message.
	 */
	public static List<MessageInfo> rebuildMessage(MessageInfo message) {
		MsgChannelInfo channel = MsgServiceCache.getMsgChannel(message.getNotifyType());
		String rules = channel == null ? null : channel.getDeliverRules();
		Integer max = WfUtils.isEmpty(rules) ? null : JSONObject.parseObject(rules).getInteger("maxReceivers");
		List<Long> userIds = message.getUserIds();
		// With no channel, no rules, no positive maxReceivers, or few enough users, the message
		// itself comes back, not a copy.
		if (max == null || max <= 0 || userIds == null || userIds.size() <= max) {
			return Collections.singletonList(message);
		}
		List<MessageInfo> parts = new ArrayList<>();
		// 250 users with maxReceivers 100 give parts of 100, 100 and 50 users.
		for (int i = 0; i < userIds.size(); i += max) {
			MessageInfo part = message.clone();
			// Each part gets its own list, not a view of the message's list.
			part.setUserIds(new ArrayList<>(userIds.subList(i, Math.min(i + max, userIds.size()))));
			parts.add(part);
		}
		return parts;
	}
}
