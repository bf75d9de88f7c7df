package kd.bos.bec.engine.persistence.job;

/**
 * A business-event job that failed for good (entity evt_deadletterjob), with its error.
 */
public interface EvtDeadLetterJobEntity extends AbstractEvtJobEntity {

	String getErrorCode();

	void setErrorCode(String errorCode);

	String getErrorType();

	void setErrorType(String errorType);

	String getSolution();

	void setSolution(String solution);

	/**
	 * The failure's stack text, kept beside its error code, type and solution.
	 */
	String getExceptionStackMessage();

	void setExceptionStackMessage(String exceptionStackMessage);
}
