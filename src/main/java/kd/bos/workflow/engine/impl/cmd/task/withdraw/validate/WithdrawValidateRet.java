/*
 * Plain holder that validators return. errorInfo carries the message for a refusal when success is
 * false; the validators shown pass an empty string on success.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

/**
 * A validator's verdict: success, or the reason the withdraw is refused.
 */
public class WithdrawValidateRet {

	private boolean success;
	private String errorInfo;

	public WithdrawValidateRet(boolean success, String errorInfo) {
		this.success = success;
		this.errorInfo = errorInfo;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
