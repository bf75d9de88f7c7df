package kd.bos.workflow.nocode;

/**
 * The bill a no-code process runs on: its entity number and business key.
 */
public class NoCodeBillInfo {
	private final String entityNumber;
	private final String businessKey;

	/**
	 * Both values are fixed at creation. Nothing here checks either of them for null.
	 */
	public NoCodeBillInfo(String entityNumber, String businessKey) {
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}
}
