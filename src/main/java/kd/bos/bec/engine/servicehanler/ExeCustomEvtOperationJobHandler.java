package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * An operation of type custom: the subscription's plug-in ("plugin": its class and appid) carries
 * it out, through the event service of its application, as its method "executeOperation" with the
 * event and the subscription's settings.
 */
public class ExeCustomEvtOperationJobHandler {

	private ExeCustomEvtOperationJobHandler() {
	}

	public static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb, EvtJobEntity job, String configuration) {
		@SuppressWarnings("unchecked")
		Map<String, Object> plugin = (Map<String, Object>) serviceParams.get("plugin");
		String appId = (String) plugin.get("appid");
		EventDispatchContext edContext = SerializationUtils.fromJsonString(configuration, EventDispatchContext.class);
		// With no appid the call goes to the "wf" application's event service.
		Object result = DispatchServiceHelper.invokeBOSServiceByAppId(WfUtils.isEmpty(appId) ? "wf" : appId,
				IEventService.class.getSimpleName(), "invokeEventPlugin",
				new Object[] { plugin.get("class"), "executeOperation", new Object[] { edContext.getEvent(), serviceParams } });
		// The plug-in's result is only written to sb, not checked.
		sb.append(String.format("custom operation of job %s by %s: %s;", job.getId(), plugin.get("class"), result));
	}
}
