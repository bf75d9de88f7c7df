package kd.bos.bec.api;

/**
 * The event centre's service in each application, reached by its name through the service
 * dispatch: it runs a method of an event plug-in class of its application.
 */
public interface IEventService {

	/** The plug-in's method result, e.g. "buildBillUrl" gives the bills' URLs by business key, "buildUrl" one URL. */
	Object invokeEventPlugin(String pluginClass, String methodName, Object[] args);
}
