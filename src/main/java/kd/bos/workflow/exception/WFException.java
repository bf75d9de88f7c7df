package kd.bos.workflow.exception;

/**
 * A plain workflow error with a message.
 */
public class WFException extends RuntimeException {

	private static final long serialVersionUID = 4166414455287404186L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public WFException(String message) {
		super(message);
	}
}
