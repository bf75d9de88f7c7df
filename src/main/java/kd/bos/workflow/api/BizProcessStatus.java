package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * The state of one process of a bill: its status (a running process's suspension state, a
 * finished one's end type), that status's caption and the process instance.
 */
public class BizProcessStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Running or finished decides which of the two this status holds.
	 */
	private final String processStatus;
	private final String processStatusName;
	private final Long processInstanceId;

	public BizProcessStatus(String processStatus, String processStatusName, Long processInstanceId) {
		this.processStatus = processStatus;
		this.processStatusName = processStatusName;
		this.processInstanceId = processInstanceId;
	}

	public String getProcessStatus() {
		return processStatus;
	}

	public String getProcessStatusName() {
		return processStatusName;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}
}
