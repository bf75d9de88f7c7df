package kd.bos.workflow.service.impl;

import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.engine.WfUtils;

/**
 * The event service of the application wf: runs the named method of an event plug-in class of this
 * application with the given arguments.
 */
public class EventServiceImpl implements IEventService {

	@Override
	public Object invokeEventPlugin(String pluginClass, String methodName, Object[] args) {
		// A new plug-in instance is created on every call, so no field state carries between
		// invocations.
		return WfUtils.invokeMethod(TypesContainer.createNewInstance(pluginClass), methodName, args);
	}
}
