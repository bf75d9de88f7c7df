/* Stand-in for the platform's kd.bos.message.utils.MessageSystemParamterUtils: the message
 * system's parameters, read from the system properties the host sets ("message.showSubmitLog",
 * true when unset). */
package kd.bos.message.utils;

public class MessageSystemParamterUtils {

    private MessageSystemParamterUtils() {
    }

    /** Whether the handled lists show the records of submits that were skipped. */
    public static boolean showSubmitLog() {
        return Boolean.parseBoolean(System.getProperty("message.showSubmitLog", "true"));
    }
}
