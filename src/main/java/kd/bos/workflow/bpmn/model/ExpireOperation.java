package kd.bos.workflow.bpmn.model;

/**
 * The operation a time control runs, by number (for example "autoAuditExpire",
 * "sendMessageExpire"), with its settings as JSON.
 */
public class ExpireOperation {

	private String operationNumber;
	/**
	 * Raw JSON text, read by the operation named by operationNumber.
	 */
	private String config;

	public String getOperationNumber() {
		return operationNumber;
	}

	public String getConfig() {
		return config;
	}
}
