package kd.bos.workflow.message.api;

/**
 * Types of the messages the workflow sends: an overdue task's alarm, and its warning before it is due.
 */
public enum MsgTypeEnum {
	/**
	 * getNumber gives the lower-case text, so ALARM gives "alarm".
	 */
	ALARM("alarm"), WARNING("warning");

	private final String number;

	MsgTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
