package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * A user task's expiry settings: switched on by expirebtn, with the time controls that run
 * operations around the task's due date. Expire type "expression" takes the due date from an
 * expression, of the given expression type.
 */
public class ExpireModel {

	/**
	 * A primitive, so a missing flag reads as false and expiry is off.
	 */
	private boolean expirebtn;
	private List<TimeControl> timeControls;
	/**
	 * "expression" means the due date comes from expireTime as an expression of expressionType.
	 */
	private String expireType;
	private String expireTime;
	private String expressionType;

	public boolean isExpirebtn() {
		return expirebtn;
	}

	public List<TimeControl> getTimeControls() {
		return timeControls;
	}

	public String getExpireType() {
		return expireType;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public String getExpressionType() {
		return expressionType;
	}
}
