package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * A failure of the message service while sending a message or a to-do.
 */
public class WFMessageServiceException extends WFEngineException {

	private static final long serialVersionUID = 6325829917408425035L;

	/**
	 * Keeps the engine's type and its retry flag. The cause may be null, as when a channel is not
	 * found.
	 */
	public WFMessageServiceException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
