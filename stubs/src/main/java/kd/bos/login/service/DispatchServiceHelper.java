/* Stand-in for the platform's kd.bos.login.service.DispatchServiceHelper: calls to a service of
 * another application reach the object that the host (or a test) registered under the
 * application and service name, by method name and number of arguments. With nothing registered
 * a call throws. */
package kd.bos.login.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Registers the service (null removes it). */
    public static void register(String appId, String serviceName, Object service) {
        if (service == null) {
            SERVICES.remove(appId + "/" + serviceName);
        } else {
            SERVICES.put(appId + "/" + serviceName, service);
        }
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service registered for " + appId + "/" + serviceName);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(appId + "/" + serviceName + " has no method " + methodName);
    }
}
