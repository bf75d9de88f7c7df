package kd.bos.workflow.feature.taskfield.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * The task fields that hold values of a task's bill. The task entities (wf_task, wf_hitaskinst)
 * have business-mapping fields named "biz_*"; fields a customer adds for the same purpose are
 * named "ext_*". Which bill field fills which task field is set per bill entity in the
 * configuration centre, under "workflow.task.extField.&lt;bill entity&gt;", as JSON
 * {task field: bill field}.
 */
public class TaskExtendFieldUtil {

	/**
	 * The bill entity number is appended to this prefix to form the configuration key.
	 */
	private static final String KEY_FIELD_MAPPING = "workflow.task.extField.";

	private TaskExtendFieldUtil() {
	}

	public static boolean isBusinessMappingField(IDataEntityProperty property) {
		return property.getName().startsWith("biz_");
	}

	public static boolean isBusinessMappingExtField(IDataEntityProperty property) {
		return property.getName().startsWith("ext_");
	}

	/** The bill entity's mapping from task fields to bill fields, in its order; empty when none is set. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getBusinessFieldMapping(String entityNumber) {
		Object mapping = WfConfigurationUtil.getConfigCenterVal(KEY_FIELD_MAPPING + entityNumber);
		// Parsed into a LinkedHashMap so that the configured order is kept. An empty value gives a
		// new, modifiable empty map.
		return WfUtils.isEmpty(mapping) ? new LinkedHashMap<>() : JSON.parseObject(mapping.toString(), LinkedHashMap.class);
	}

	// -- task centre lists --
	/**
	 * The bill entity's mapped fields as {"businessFiledMap": {bill field: "&lt;task entity&gt;.&lt;task field&gt;"}},
	 * so that a list can filter and sort the task entity by the bill's field names.
	 */
	public static JSONObject getTaskBusinessEntityFields(String entityNumber, String billEntity) {
		JSONObject fields = new JSONObject();
		for (Map.Entry<String, String> mapping : getBusinessFieldMapping(billEntity).entrySet()) {
			// The mapping is inverted to bill field → "<task entity>.<task field>". For example,
			// {biz_amount: amount} on wf_task gives {amount: "wf_task.biz_amount"}. When two task
			// fields map from one bill field, only the last one is kept.
			fields.put(mapping.getValue(), entityNumber + "." + mapping.getKey());
		}
		JSONObject result = new JSONObject();
		result.put("businessFiledMap", fields);
		return result;
	}
}
