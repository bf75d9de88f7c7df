/* Stand-in for the platform's kd.bos.message.channel.model.MsgChannelInfo: the settings of one
 * message channel: its number (the channel type, e.g. sms), whether it is enabled, the class of
 * its handler, its config (JSON text, e.g. msgDomain) and its deliver rules (JSON text). */
package kd.bos.message.channel.model;

public class MsgChannelInfo {
    private final String number;
    private final String handlerClass;
    private boolean enable = true;
    private String config;
    private String deliverRules;

    public MsgChannelInfo(String number, String handlerClass) {
        this.number = number;
        this.handlerClass = handlerClass;
    }

    public String getNumber() {
        return number;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getDeliverRules() {
        return deliverRules;
    }

    public void setDeliverRules(String deliverRules) {
        this.deliverRules = deliverRules;
    }

    @Override
    public String toString() {
        return "MsgChannelInfo[" + number + ", enable=" + enable + ", config=" + config + "]";
    }
}
