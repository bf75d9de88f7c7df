package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval comment that a user gives on a task, as the comment service takes it.
 */
public interface Comment {

	/**
	 * Only the task id can be read back. The other values are only set, for the comment service to
	 * take.
	 */
	Long getTaskId();

	void setTaskId(Long taskId);

	void setUserId(Long userId);

	void setResultNumber(String resultNumber);

	void setTime(Date time);

	void setMessage(ILocaleString message);

	/** How the comment was given, for example "api". */
	void setTerminalWay(String terminalWay);

	void setSubactivityname(String subactivityname);
}
