package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * The states of an executable job, stored by their number (FSTATE). A job is created, received
 * from the queue (pre-executing), executing, and then completed or errored.
 */
public enum JobStateEnum {
	/**
	 * The number, not the constant's name, is what is stored; PREEXECUTING is stored as
	 * "received".
	 */
	CREATED("created"), PREEXECUTING("received"), EXECUTING("executing"), COMPLETED("completed"), ERRORED("errored");

	private final String number;

	JobStateEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
