/*
 * Resolves bill URLs for an event by calling the event plug-in named in a plug-in map through the
 * BOS dispatch service, using IEventService's invokeEventPlugin. The map-returning
 * pluginCalculator first asks the plug-in's buildBillUrl for a map keyed by business key. If that
 * call yields null, or throws a runtime exception that is not a KDBizException, it falls back to
 * callTheOldInterface. That method calls buildUrl and copies its single string to every business
 * key. The deprecated two-argument overload calls buildUrl only and returns the result as a
 * string.
 */
package kd.bos.bec.engine.utils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class BecUtils {

    private static Log logger = LogFactory.getLog(BecUtils.class);
    public static final String APPIDFORBEC = "0P2FWW95+QU6";

    /**
     * 调用事件插件计算url
     *
     * @param pluginMap 事件插件
     * @param edContext 事件上下文
     */
    public static Map<String, String> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext, List<String> businesskeys) {
        // Starts empty and is returned as is when the plug-in answers with a non-null value that
        // is not a Map; the fallback path fills this same instance.
        Map<String, String> urlMap = Maps.newHashMap();
        String plugin = (String) pluginMap.get("class");
        String appId = (String) pluginMap.get("appid");
        // A plug-in map with no appid, or one that WfUtils.isEmpty treats as empty, is dispatched
        // under the app id "wf".
        if (WfUtils.isEmpty(appId)) {
            appId = "wf";
        }
        //先尝试调IEventService的新方法
        try {
            // The service is named by IEventService's simple class name, and the arguments are the
            // plug-in class, the plug-in method name and an array holding the event as that
            // method's only argument.
            Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(),
                    "invokeEventPlugin", new Object[]{plugin, "buildBillUrl", new Object[]{edContext.getEvent()}});
            // The Map is returned through an unchecked cast to String keys and values; its keys
            // are not compared with businesskeys.
            if (url instanceof Map) {
                urlMap = (Map<String, String>) url;
                return urlMap;
            } else {
                // Only a null result leads to the old interface; a non-null non-Map answer, such
                // as a String, returns the empty map without falling back.
                if (null != url) {
                    return urlMap;
                } else {
                    //调用老方法
                    return callTheOldInterface(edContext, businesskeys, urlMap, plugin, appId);

                }
            }
        } catch (RuntimeException e) {
            // A business error of the plug-in is its answer; any other failure falls back to the
            // old method.
            if (e instanceof KDBizException) {
                throw e;
            }
            return callTheOldInterface(edContext, businesskeys, urlMap, plugin, appId);

        } catch (Exception e) {
            //业务插件异常
            throw new KDException(e, WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString("\u901a\u8fc7\u63d2\u4ef6\u89e3\u6790\u5355\u636e\u94fe\u63a5\u5931\u8d25\uff1a%s", "EventMicroServiceJobHandler_23", "bos-wf-engine", new Object[0]), e.getMessage())});
        }
    }

    /**
     * 老的单据链接获取接口
     */
    private static Map<String, String> callTheOldInterface(EventDispatchContext edContext, List<String> businesskeys, Map<String, String> urlMap, String plugin, String appId) {
        // Logged on every fallback, including one reached after a non-business runtime exception
        // in the first call.
        logger.info("\u901a\u8fc7\u63d2\u4ef6\u8ba1\u7b97\u5355\u636e\u94fe\u63a5\u65f6,\u63d2\u4ef6\u4e2d\u6ca1\u5b9e\u73b0IEventService\u63a5\u53e3\u7684buildBillUrl\u65b9\u6cd5\u3002");
        // This call has no further fallback: any exception, KDBizException included, is wrapped in
        // a KDException carrying the business-event error code and the cause's message.
        try {
            Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(),
                    "invokeEventPlugin", new Object[]{plugin, "buildUrl", new Object[]{edContext.getEvent()}});
            // A String URL is shared by every business key, e.g. keys [a, b] and URL u give {a=u,
            // b=u}; any other result, null included, leaves the map unchanged. businesskeys must
            // be non-null when a String comes back.
            if (url instanceof String) {
                for (String businesskey : businesskeys) {
                    urlMap.put(businesskey, (String) url);
                }
            }
            return urlMap;
        } catch (Exception e) {
            //业务插件异常
            throw new KDException(e, WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString("\u901a\u8fc7\u63d2\u4ef6\u89e3\u6790\u5355\u636e\u94fe\u63a5\u5931\u8d25\uff1a%s", "EventMicroServiceJobHandler_23", "bos-wf-engine", new Object[0]), e.getMessage())});
        }
    }


    /**
     * 调用事件插件计算url
     *
     * @param pluginMap 事件插件
     * @param edContext 事件上下文
     */
    @Deprecated
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        // Calls only the plug-in's buildUrl, with the same class lookup and appid default as the
        // map-returning overload but with no fallback or exception wrapping.
        String plugin = (String) pluginMap.get("class");
        String appId = (String) pluginMap.get("appid");
        if (WfUtils.isEmpty(appId)) {
            appId = "wf";
        }
        Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(),
                "invokeEventPlugin", new Object[]{plugin, "buildUrl", new Object[]{edContext.getEvent()}});
        // A null plug-in result gives null; any other object is returned through its toString.
        return url == null ? null : url.toString();
    }

}
