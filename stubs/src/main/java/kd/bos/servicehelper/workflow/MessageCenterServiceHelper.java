/* Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the
 * message centre's client. What it is asked to send is kept, in order, for a caller to read. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
    }

    /** The messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
