package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;

/**
 * A participant of a running task (entity wf_participant). A change of the user of a saved one is
 * recorded until the next update has been dispatched.
 */
public interface IdentityLinkEntity extends Entity, AttributeModifyRecordWare {

	Long getTaskId();

	Long getUserId();

	String getUserName();

	/**
	 * The change is gathered as an attribute change and kept until clearAttributesModifyRecords.
	 */
	void setUserId(Long userId);

	String getType();
}
