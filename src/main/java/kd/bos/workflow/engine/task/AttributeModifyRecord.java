package kd.bos.workflow.engine.task;

/**
 * One changed attribute of a saved object: its old and its new value.
 */
public class AttributeModifyRecord {

	private final String attribute;
	private final Object oldValue;
	private final Object newValue;

	/**
	 * The fields are final, so a record cannot change once it is made. Nothing here rejects a null
	 * old or new value.
	 */
	public AttributeModifyRecord(String attribute, Object oldValue, Object newValue) {
		this.attribute = attribute;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getAttribute() {
		return attribute;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
