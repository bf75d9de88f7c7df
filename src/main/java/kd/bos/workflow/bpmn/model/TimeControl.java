package kd.bos.workflow.bpmn.model;

/**
 * One expiry control: its operation runs the duration before ("beforeDuration"), at
 * ("onDuration") or after ("afterDuration") the due date, counted in time type "day", "minute"
 * or else hours.
 */
public class TimeControl {

	private String id;
	private String controlType;
	/**
	 * Any value other than "day" or "minute" counts in hours.
	 */
	private String timeType;
	/**
	 * A primitive, so a missing duration reads as 0. For example, 2 with "day" and
	 * "beforeDuration" runs two days before the due date.
	 */
	private int duration;
	private ExpireOperation operation;

	public String getId() {
		return id;
	}

	public String getControlType() {
		return controlType;
	}

	public String getTimeType() {
		return timeType;
	}

	public int getDuration() {
		return duration;
	}

	public ExpireOperation getOperation() {
		return operation;
	}
}
