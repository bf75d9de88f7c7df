package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * Converts one part of a model between the no-code designer's JSON and the engine's graph JSON
 * (the form BpmnJsonConverter reads).
 */
public interface INoCodeJsonConverter {

	/**
	 * The context carries state between calls of one conversion; flows are appended to it, so use
	 * a new one for each conversion.
	 */
	JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson);

	JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson);
}
