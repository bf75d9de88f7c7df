/* Stand-in for the platform's kd.bos.message.channel.cache.MsgServiceCache: the message channels'
 * settings as the host registers them, kept in the process; a channel is given only while it is
 * enabled. */
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.message.channel.model.MsgChannelInfo;

public class MsgServiceCache {
    private static final Map<String, MsgChannelInfo> CHANNELS = new ConcurrentHashMap<>();

    private MsgServiceCache() {
    }

    public static void putMsgChannel(MsgChannelInfo channel) {
        CHANNELS.put(channel.getNumber(), channel);
    }

    public static MsgChannelInfo getMsgChannel(String channelType) {
        MsgChannelInfo channel = channelType == null ? null : CHANNELS.get(channelType);
        return channel != null && channel.isEnable() ? channel : null;
    }
}
