/* Stand-in for the platform's job message queue, in process: senders publish messages, and the
 * scheduler (the host example, or a test) takes them in order and hands each to its handler. */
package kd.bos.schedule.api;

import java.util.concurrent.ConcurrentLinkedQueue;

public class JobQueue {
    private static final ConcurrentLinkedQueue<MessageInfo> QUEUE = new ConcurrentLinkedQueue<>();

    private JobQueue() {
    }

    public static void publish(MessageInfo message) {
        QUEUE.add(message);
    }

    /** The oldest message, or null when the queue is empty. */
    public static MessageInfo poll() {
        return QUEUE.poll();
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void clear() {
        QUEUE.clear();
    }
}
