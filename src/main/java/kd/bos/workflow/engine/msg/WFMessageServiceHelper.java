package kd.bos.workflow.engine.msg;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The workflow's messages about its tasks, sent through the message centre.
 */
public class WFMessageServiceHelper {

	private WFMessageServiceHelper() {
	}

	/**
	 * Sends the users a message of the type (MsgTypeEnum: warning or alarm) about the task, on the
	 * channels ("email,sms"), with the message template's number and the task id as parameters.
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds, String contentUrl,
			String channels, String msgType, String templateNumber) {
		// Unlike MessageService, this sends at once, not when the running command closes. The
		// message goes out even if that command fails later.
		MessageInfo message = new MessageInfo();
		message.setType(msgType);
		message.setNotifyType(channels);
		message.setMessageContent(content);
		message.setMessageTitle(title);
		// The list is held, not copied.
		message.setUserIds(userIds);
		message.setContentUrl(contentUrl);
		message.getParams().put("taskId", taskId);
		message.getParams().put("templateNumber", templateNumber);
		MessageCenterServiceHelper.sendMessage(message);
	}
}
