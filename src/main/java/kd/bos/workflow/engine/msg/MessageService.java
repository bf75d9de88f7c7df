package kd.bos.workflow.engine.msg;

import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * The engine's messages to the message centre.
 */
public class MessageService {
	public static final String TYPE_PROCESSINSTANCE_EVENT = "processInstanceEvent";

	/**
	 * Sends the event of the process instance (its id and the event name as parameters) once the
	 * running command has committed; nothing is sent when it fails.
	 */
	public void sendProcessInstanceAsync(Long processInstanceId, String eventName) {
		MessageInfo message = new MessageInfo();
		message.setType(TYPE_PROCESSINSTANCE_EVENT);
		message.getParams().put("processInstanceId", processInstanceId);
		message.getParams().put("eventName", eventName);
		// The message and its parameters are fixed now and sent only when the command context
		// closes. This needs a running command context.
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("send process instance event") {
			@Override
			public void closed(CommandContext commandContext) {
				MessageCenterServiceHelper.sendMessage(message);
			}
		});
	}

	/**
	 * Has the message centre delete the users' to-dos of the task (the task id as parameter) once
	 * the running command has committed; nothing is deleted when it fails.
	 */
	@SuppressWarnings("unchecked")
	public void deleteToDo(Long taskId, List<Long> userIds) {
		ToDoInfo toDo = new ToDoInfo();
		// The list is held, not copied, so changes to it before the command closes change who
		// loses the to-do.
		toDo.setUserIds(userIds);
		toDo.getParams().put("taskId", taskId);
		// Deletion waits for the command context to close, like the event above.
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("delete to-dos") {
			@Override
			public void closed(CommandContext commandContext) {
				MessageCenterServiceHelper.deleteToDo(toDo);
			}
		});
	}
}
