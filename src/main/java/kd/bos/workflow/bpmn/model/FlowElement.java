package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSONObject;

/**
 * An element of a process model. Its id is the shape's resourceId, its type the shape's stencil
 * id; the shape's properties are kept for attribute lookups.
 */
public abstract class FlowElement {

	protected String id;
	protected String name;
	protected String number;
	protected String type;
	/**
	 * The shape's own object is held, not a copy.
	 */
	protected JSONObject properties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setProperties(JSONObject properties) {
		this.properties = properties;
	}

	/**
	 * A property by its dotted path, for example "extData.noCode_params"; null when a step of the
	 * path is missing or not an object.
	 */
	public Object getAttributeValue(String path) {
		// With null properties, every path gives null.
		Object value = properties;
		// A key that itself contains a dot cannot be reached.
		for (String key : path.split("\\.")) {
			if (!(value instanceof JSONObject)) {
				return null;
			}
			// A missing key gives null, which ends the walk at the next step. The last step may
			// return a value of any type.
			value = ((JSONObject) value).get(key);
		}
		return value;
	}
}
