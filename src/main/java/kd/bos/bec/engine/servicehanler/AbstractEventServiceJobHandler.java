package kd.bos.bec.engine.servicehanler;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * A service of the event centre that a subscription runs, as a job of the service's type whose
 * configuration is the EventDispatchContext of the event and the subscription.
 */
public abstract class AbstractEventServiceJobHandler implements JobHandler<EvtJobEntity> {
	/**
	 * Logger named after the concrete handler class.
	 */
	protected Log log = LogFactory.getLog(getClass());

	@Override
	public abstract String getType();

	public String getName() {
		// By default the name is the type; it appears in failure messages.
		return getType();
	}

	@Override
	public abstract void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext);

	protected EventDispatchContext restoreEventContext(String configuration) {
		// The event inside is restored as its own subclass through its eventType key.
		return SerializationUtils.fromJsonString(configuration, EventDispatchContext.class);
	}

	/**
	 * The events the job's source job has handled count as handled in this thread's trace too, so
	 * an event that the service raises again is not dispatched once more.
	 */
	protected void transferEvtLine(EvtJobEntity job, CommandContext commandContext, StringBuilder sb, EventDispatchContext edContext) {
		// Keyed by the source job's id. Nothing is done when that job left no handled events.
		String[] handled = EvtCacheHelper.getSourceEvtsByJob(job.getSrcJobId());
		if (handled != null && handled.length > 0) {
			EvtCacheHelper.setSourceEvtsByTrace(RequestContext.get().getTraceId(), handled);
			// sb gets the ids joined by commas and closed with ';', e.g. "e1,e2;".
			sb.append(String.join(",", handled)).append(';');
		}
	}

	/** The thread takes on the request context the job carries: its user and its language. */
	protected void changeContext(String configuration, EventDispatchContext edContext) {
		// Without a stored request context the thread keeps its own user and language.
		Map<String, Object> context = edContext.get_requestContext_();
		if (context != null) {
			RequestContext rc = RequestContext.getOrCreate();
			// A user id that is not a number is ignored.
			if (context.get("currUserId") instanceof Number) {
				rc.setCurrUserId(((Number) context.get("currUserId")).longValue());
			}
			if (context.get("lang") != null) {
				// The value must name a Lang constant, or valueOf throws IllegalArgumentException.
				rc.setLang(Lang.valueOf(String.valueOf(context.get("lang"))));
			}
		}
	}

	protected EventLogEntity buildEventLog(EventDispatchContext edContext, EvtJobEntity job) {
		// The default is an empty log entry; subclasses fill it.
		return new EventLogEntityImpl();
	}

	protected String formatExecptionMsg(EvtJobEntity job, EventDispatchContext edContext, Exception e) {
		// Placeholders in order: the handler's name, the job id and the exception message.
		return String.format(ResManager.loadKDString("业务事件服务【%1$s】执行失败，任务：%2$s，原因：%3$s",
				"AbstractEventServiceJobHandler_1", "bos-wf-engine"), getName(), job.getId(), e.getMessage());
	}

	/** The user the job runs for is told of the failure in the message centre. */
	protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg, EvtJobEntity job) {
		MessageInfo info = new MessageInfo();
		info.setType("message");
		info.setNotifyType("mcenter");
		info.setMessageTitle(WfUtils.getPromptWordLocaleString("业务事件执行失败", "AbstractEventServiceJobHandler_2", "bos-wf-engine"));
		info.setMessageContent(new LocaleString(errorMsg));
		// Goes to the thread's current user, which after changeContext is the job's user.
		info.getUserIds().add(RequestContext.get().getCurrUserId());
		MessageCenterServiceHelper.sendMessage(info);
	}

	/** The options the event passes to operations (becEventOperationParams of the configuration). */
	protected void setOperationParams(String configuration, OperateOption options) {
		// Reads the raw configuration again as a map, not as EventDispatchContext.
		Map<?, ?> payload = SerializationUtils.fromJsonString(configuration, Map.class);
		Object params = payload == null ? null : payload.get("becEventOperationParams");
		if (params instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
				// Keys and values are both turned into strings; a null value becomes "null".
				options.setVariableValue(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
	}

	/** The form a bill URL opens (its formId), or "". */
	protected String getEntityNumberFromUrl(String url) {
		// A null URL also gives "". E.g. "...?formId=bos_user&pkId=1" gives "bos_user"; with no
		// '&' after it, the rest of the URL.
		int at = url == null ? -1 : url.indexOf("formId=");
		if (at < 0) {
			return "";
		}
		String rest = url.substring(at + "formId=".length());
		return rest.contains("&") ? rest.substring(0, rest.indexOf('&')) : rest;
	}

	/** The business keys of an event's source JSON (its "businesskeys"). */
	protected void buildBusinesskeys(String json, List<String> businesskeys) {
		// Keys are appended to what the list already holds, each as a string.
		Map<?, ?> source = WfUtils.isJSONObject(json) ? SerializationUtils.fromJsonString(json, Map.class) : null;
		if (source != null && source.get("businesskeys") instanceof List) {
			for (Object key : (List<?>) source.get("businesskeys")) {
				businesskeys.add(String.valueOf(key));
			}
		}
	}
}
