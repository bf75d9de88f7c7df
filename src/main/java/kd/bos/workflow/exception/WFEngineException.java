package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The engine's error. Its type and solution describe the failure to whoever repairs it; a failed
 * job is retried while needsRetry says so.
 */
public class WFEngineException extends KDException {

	private static final long serialVersionUID = -2862389011785407040L;

	/**
	 * Defaults to "engine". Subclasses set their own type and solution through these protected
	 * fields.
	 */
	protected String type = "engine";
	protected String solution;

	public WFEngineException(String message) {
		// A message-only error with no cause.
		super(message, null);
	}

	public WFEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public WFEngineException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
	}

	public WFEngineException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public String getType() {
		return type;
	}

	public String getSolution() {
		return solution;
	}

	/**
	 * Always true here. A subclass overrides this to return false for an error that a retry cannot
	 * clear.
	 */
	public boolean needsRetry() {
		return true;
	}
}
