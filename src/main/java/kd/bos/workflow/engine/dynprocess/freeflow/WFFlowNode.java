package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A node of a process as shown to a user choosing one (for example a reject target).
 */
public class WFFlowNode implements Serializable {

	/**
	 * Serialization also writes the name, so its ILocaleString implementation has to be
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Id, number and type are plain text; this class checks none of them.
	 */
	private String id;
	private ILocaleString name;
	private String number;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
