/* Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the
 * message centre's client. What it is asked to send, and the to-dos it is asked to delete, are
 * kept in order for a caller to read. The channels of each message type are the message centre's
 * settings, which the host registers; a type without them throws. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();
    private static final List<ToDoInfo> DELETED_TODOS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> CHANNELS_OF_TYPE = new ConcurrentHashMap<>();

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
    }

    /** The messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }

    public static void deleteToDo(ToDoInfo toDoInfo) {
        DELETED_TODOS.add(toDoInfo);
    }

    /** The to-dos deleted so far. */
    public static List<ToDoInfo> getDeletedToDos() {
        return DELETED_TODOS;
    }

    /** Sets the channels ("email,sms") that messages of the type go on. */
    public static void putChannelsOfMsgType(String msgType, String channels) {
        CHANNELS_OF_TYPE.put(msgType, channels);
    }

    public static String getChannelsOfMsgType(String msgType) {
        String channels = CHANNELS_OF_TYPE.get(msgType);
        if (channels == null) {
            throw new IllegalStateException("no channels are set for message type " + msgType);
        }
        return channels;
    }
}
