/* Stand-in for the platform's kd.bos.thread.ThreadTruck: values carried by the current thread. */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }
}
