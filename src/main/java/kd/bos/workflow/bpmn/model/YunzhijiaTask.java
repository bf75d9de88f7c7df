package kd.bos.workflow.bpmn.model;

/** A joint-review user task; its sign type is for example "parallelAudit". */
public class YunzhijiaTask extends UserTask {

	/**
	 * Inherits all user task settings. For example "parallelAudit".
	 */
	private String signType;

	public String getSignType() {
		return signType;
	}
}
