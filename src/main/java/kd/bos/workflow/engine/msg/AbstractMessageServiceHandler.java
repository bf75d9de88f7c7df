package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * The handler of one message channel. The message centre creates it from the class named in the
 * channel's settings, hands it those settings, and calls it with each to-do and message of the
 * channel.
 */
public abstract class AbstractMessageServiceHandler {

	/** the settings of the channel this handler serves */
	protected MsgChannelInfo config;

	/**
	 * Until this is set, canDealMessage, canSynch and canCheck all return false.
	 */
	public void setConfig(MsgChannelInfo config) {
		this.config = config;
	}

	public abstract void createToDo(MessageContext ctx, ToDoInfo info);

	public abstract void dealToDo(MessageContext ctx, ToDoInfo info);

	public abstract void deleteToDo(MessageContext ctx, ToDoInfo info);

	public abstract void checkTodo(MessageContext ctx, ToDoInfo info);

	public abstract void sendMessage(MessageContext ctx, MessageInfo info);

	public abstract void dealMessage(MessageContext ctx, MessageInfo info);

	public abstract void startProcessInstance(MessageContext ctx, Long procInstId);

	public abstract void deleteProcessInstance(MessageContext ctx, Long procInstId);

	public abstract void completeProcessInstance(MessageContext ctx, Long procInstId);

	/** A message is dealt with while the channel is enabled. */
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		// Message and param do not change the answer here. Only the channel's enabled flag counts.
		return config != null && config.isEnable();
	}

	/** To-dos are synchronised while the channel is enabled. */
	public boolean canSynch() {
		return config != null && config.isEnable();
	}

	/** To-dos are checked while the channel is enabled. */
	public boolean canCheck() {
		return config != null && config.isEnable();
	}
}
