package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user's part in a task, in history (entity wf_hiparticipant): its type, the task it belongs to,
 * and the delegate who handles it for the user.
 */
public interface HistoricIdentityLinkEntity extends Entity {

	Long getTaskId();

	/**
	 * Reads the parentTaskId field; note the getter's lower-case name.
	 */
	Long getParenttaskid();

	Long getUserId();

	String getType();

	Long getDelegateId();

	ILocaleString getUserNameFormat();

	Date getEndTime();
}
