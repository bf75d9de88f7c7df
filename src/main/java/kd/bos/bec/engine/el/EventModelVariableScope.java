package kd.bos.bec.engine.el;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The scope of an event that is not a bill's: its source JSON, whose values a dotted name reads
 * (a.b is b of the object a), and the transient variables its caller sets, which come first.
 */
public class EventModelVariableScope implements VariableScope {
	private final Map<String, Object> event;
	private final Map<String, Object> variables = new HashMap<>();

	public EventModelVariableScope(String json) {
		// Anything but a JSON object, such as an array or plain text, gives an empty event, so
		// every dotted name then reads null.
		event = WfUtils.isJSONObject(json) ? JSON.parseObject(json) : new HashMap<>();
	}

	@Override
	public Object getVariable(String name) {
		// A transient variable wins even when it holds null, since only the key is checked.
		if (variables.containsKey(name)) {
			return variables.get(name);
		}
		Object value = event;
		for (String part : name.split("\\.")) {
			// Once a step is missing or not a map, the rest of the path reads null; e.g. "a.b.c"
			// with a.b a string gives null.
			value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
		}
		return value;
	}

	@Override
	public void setTransientVariable(String name, Object value) {
		variables.put(name, value);
	}
}
