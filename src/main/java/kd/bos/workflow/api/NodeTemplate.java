package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A node template as the engine's extension points read it: its number, its name and the JSON
 * definition of its "attributes" and "plugins".
 */
public class NodeTemplate implements Serializable {
	private static final long serialVersionUID = 1L;
	private String number;
	private String name;
	/**
	 * JSON text with "attributes" and "plugins", kept unparsed; readers parse it themselves.
	 */
	private String propsDefinition;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPropsDefinition() {
		return propsDefinition;
	}

	public void setPropsDefinition(String propsDefinition) {
		this.propsDefinition = propsDefinition;
	}
}
