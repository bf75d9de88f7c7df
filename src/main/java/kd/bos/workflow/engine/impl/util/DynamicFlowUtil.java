package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Changes made to a running process: nodes marked to be skipped.
 */
public class DynamicFlowUtil {

	/** The process variable that marks nodes as skipped: a JSON object of node id to reason. */
	public static final String SKIPNODES = "dynamicSkipNodes";

	private DynamicFlowUtil() {
	}

	/** Whether the node the execution is at is marked skipped (execution type "skip"), and why. */
	@SuppressWarnings("unchecked")
	public static SkipInfo isSkipNode(ExecutionEntity execution) {
		Object value = execution.getVariable(SKIPNODES);
		// A map value is used as it is; otherwise the value must be a JSON string, and any other
		// type fails this cast.
		Map<String, Object> skipNodes = value instanceof Map ? (Map<String, Object>) value : JSON.parseObject((String) value);
		String activityId = execution.getCurrentActivityId();
		if (skipNodes != null && skipNodes.containsKey(activityId)) {
			// The reason is whatever the map holds for the node, as text; a null reason becomes
			// "null".
			return new SkipInfo(true, "skip", String.valueOf(skipNodes.get(activityId)));
		}
		return new SkipInfo(false, null, null);
	}
}
