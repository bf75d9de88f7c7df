/*
 * Keeps a dead-letter business-event job's failure details as fields of its dynamic object, with
 * no state of its own: error code, error type, solution and exception stack. Its job, event and
 * source fields come from its superclass and the interface defaults.
 */
package kd.bos.bec.engine.persistence.job;

public class EvtDeadLetterJobEntityImpl extends AbstractEvtJobEntityImpl implements EvtDeadLetterJobEntity {

	@Override
	public String getErrorCode() {
		return dynamicObject.getString("errorCode");
	}

	@Override
	public void setErrorCode(String errorCode) {
		dynamicObject.set("errorCode", errorCode);
	}

	@Override
	public String getErrorType() {
		return dynamicObject.getString("errorType");
	}

	@Override
	public void setErrorType(String errorType) {
		dynamicObject.set("errorType", errorType);
	}

	@Override
	public String getSolution() {
		return dynamicObject.getString("solution");
	}

	@Override
	public void setSolution(String solution) {
		dynamicObject.set("solution", solution);
	}

	@Override
	public String getExceptionStackMessage() {
		return dynamicObject.getString("exceptionStackMessage");
	}

	@Override
	public void setExceptionStackMessage(String exceptionStackMessage) {
		dynamicObject.set("exceptionStackMessage", exceptionStackMessage);
	}
}
