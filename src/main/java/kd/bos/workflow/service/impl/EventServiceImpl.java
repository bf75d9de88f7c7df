package kd.bos.workflow.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.TypesContainer;

/**
 * The event service of the application wf: runs the named method of an event plug-in class of this
 * application with the given arguments.
 */
public class EventServiceImpl implements IEventService {

	@Override
	public Object invokeEventPlugin(String pluginClass, String methodName, Object[] args) {
		Object plugin = TypesContainer.createNewInstance(pluginClass);
		for (Method method : plugin.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(plugin, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(pluginClass + " has no method " + methodName);
	}
}
