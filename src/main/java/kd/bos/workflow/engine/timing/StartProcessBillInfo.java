package kd.bos.workflow.engine.timing;

/**
 * A bill a timer start starts a process for, and who starts it.
 */
public class StartProcessBillInfo {

	private String entityNumber;
	private String businessKey;
	/**
	 * Held as text, like businessKey. It names who starts the process for the bill.
	 */
	private String initiator;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}
}
