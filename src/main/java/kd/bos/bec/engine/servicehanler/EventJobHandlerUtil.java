package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * What the event services read of the jobs they come from.
 */
public class EventJobHandlerUtil {

	/**
	 * Static helpers only; never instantiated.
	 */
	private EventJobHandlerUtil() {
	}

	/** The source JSON of the event that the source job dispatched (its configuration's "json"), or null. */
	public static String getJsonEventSrcByJobId(Long srcJobId) {
		DynamicObject job = QueryServiceHelper.queryOne("evt_job", "jobHandlerConfiguration",
				new QFilter[] { new QFilter("id", "=", srcJobId) });
		String configuration = job == null ? null : job.getString("jobHandlerConfiguration");
		// Covers both a missing job and a configuration that is not a JSON object.
		if (!WfUtils.isJSONObject(configuration)) {
			return null;
		}
		Object json = SerializationUtils.fromJsonString(configuration, Map.class).get("json");
		// "json" may be stored as text or as nested JSON; an object is written back to text, so
		// callers get a string or null.
		return json == null || json instanceof String ? (String) json : SerializationUtils.toJsonString(json);
	}
}
