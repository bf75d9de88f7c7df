package kd.bos.workflow.message.service.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.AbstractServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * The message centre: hands each to-do and message to the handler of its channel (notifyType).
 * A channel's handler is created once, from the class named in the channel's settings, and
 * keeps serving the channel; it checks itself whether the channel is still enabled.
 */
public class MessageCenterServiceImpl {

	/**
	 * Each channel has one handler, shared by all calls, so a handler has to serve concurrent
	 * calls.
	 */
	private final Map<String, AbstractMessageServiceHandler> handlers = new ConcurrentHashMap<>();

	/** Creates the to-do on its channel. */
	@SuppressWarnings("unchecked")
	public void createToDo(ToDoInfo todoInfo) {
		String channel = todoInfo.getNotifyType();
		// The channel is written into the to-do's params as serviceType before the handler sees
		// the to-do.
		todoInfo.getParams().put("serviceType", channel);
		getHandler(channel).createToDo(new MessageContext(), todoInfo);
	}

	/**
	 * Sends the message on its channel. A service handler then resolves the receivers' addresses
	 * and posts the message, split as the channel's rules say, one receiver a post.
	 */
	public void sendMessage(MessageInfo messageInfo) {
		AbstractMessageServiceHandler handler = getHandler(messageInfo.getNotifyType());
		handler.sendMessage(new MessageContext(), messageInfo);
		// Only service handlers get the second step, which resolves the receivers and posts the
		// rebuilt messages.
		if (handler instanceof AbstractServiceHandler) {
			AbstractServiceHandler serviceHandler = (AbstractServiceHandler) handler;
			List<MessageUser> users = serviceHandler.getMessageUser(messageInfo);
			serviceHandler.sendServiceMessage(serviceHandler.rebuildMessageInfos(messageInfo), users, false);
		}
	}

	private AbstractMessageServiceHandler getHandler(String channel) {
		// computeIfAbsent creates the handler once per channel. If the channel is not found it
		// throws and nothing is cached, so the next call looks the channel up again.
		return handlers.computeIfAbsent(channel, type -> {
			MsgChannelInfo channelInfo = MsgServiceCache.getMsgChannel(type);
			if (channelInfo == null) {
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(type),
						String.format("[%s] channel is disable state.", type));
			}
			// The class named in the channel's settings is instantiated and given those settings
			// before its first use.
			AbstractMessageServiceHandler handler = (AbstractMessageServiceHandler) TypesContainer
					.createNewInstance(channelInfo.getHandlerClass());
			handler.setConfig(channelInfo);
			return handler;
		});
	}
}
