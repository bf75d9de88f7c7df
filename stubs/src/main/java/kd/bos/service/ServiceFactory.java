/* Stands in for the platform's kd.bos.service.ServiceFactory: the services of other applications
 * (such as the no-code runtime), as the host or a test registered them. With nothing registered a
 * lookup throws. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    /** Registers the service of the type (null removes it). */
    public static <T> void register(Class<T> type, T service) {
        if (service == null) {
            SERVICES.remove(type.getName());
        } else {
            SERVICES.put(type.getName(), service);
        }
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type.getName());
        if (service == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
