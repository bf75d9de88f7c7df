package kd.bos.workflow.bpmn.model;

/**
 * A parameter of a service call: an input's value (or expression), or an output with the macro it
 * is assigned to.
 */
public class Parameter {

	private String number;
	private String name;
	/**
	 * Kept as the JSON parser gives it, with no fixed type.
	 */
	private Object type;
	private Object value;
	/**
	 * Set only on outputs: the macro that receives the value.
	 */
	private String assignment;

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Object getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public String getAssignment() {
		return assignment;
	}
}
