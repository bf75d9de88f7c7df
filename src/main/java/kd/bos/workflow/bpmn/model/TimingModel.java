package kd.bos.workflow.bpmn.model;

/**
 * When a timing node runs: type "delay" (after the duration), "timing" (after the duration, once
 * the condition holds) or "event"; the duration counts in the java.util.Calendar field
 * calendarUnit.
 */
public class TimingModel {

	private String type;
	private String condition;
	/**
	 * Numeric text in units of calendarUnit.
	 */
	private String duration;
	/**
	 * A java.util.Calendar field constant. For example, Calendar.MINUTE (12) with duration "30"
	 * means 30 minutes.
	 */
	private int calendarUnit;

	public String getType() {
		return type;
	}

	public String getCondition() {
		return condition;
	}

	public String getDuration() {
		return duration;
	}

	public int getCalendarUnit() {
		return calendarUnit;
	}
}
