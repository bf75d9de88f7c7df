/* Stand-in for the platform's kd.bos.login.service.DispatchServiceHelper: calls to a service of
 * another application reach the object that the host (or a test) registered under the
 * application and service name, through the registry of kd.bos.servicehelper.DispatchServiceHelper
 * (cloud "bos"). With nothing registered a call throws. */
package kd.bos.login.service;

public class DispatchServiceHelper {
    private static final String CLOUD = "bos";

    private DispatchServiceHelper() {
    }

    /** Registers the service (null removes it). */
    public static void register(String appId, String serviceName, Object service) {
        kd.bos.servicehelper.DispatchServiceHelper.register(CLOUD, appId, serviceName, service);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService(CLOUD, appId, serviceName, methodName, params);
    }
}
