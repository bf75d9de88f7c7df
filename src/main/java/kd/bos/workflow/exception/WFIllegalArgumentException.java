package kd.bos.workflow.exception;

/**
 * An argument the engine cannot work with.
 */
public class WFIllegalArgumentException extends RuntimeException {

	private static final long serialVersionUID = -3360930347146009432L;

	/**
	 * Unchecked, and not a WFEngineException, so it has no type, solution or retry flag.
	 */
	public WFIllegalArgumentException(String message) {
		super(message);
	}
}
