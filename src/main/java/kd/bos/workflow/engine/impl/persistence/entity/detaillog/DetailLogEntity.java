package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One step of a no-code flow's approval record, as its bill shows it (entity wf_detaillog): who
 * did what at which node of the process, with the opinion and the task's handle state.
 */
public interface DetailLogEntity extends Entity {

	/**
	 * The interface has setters only, so reading a step back goes through getDynamicObject.
	 */
	void setProcInstId(Long procInstId);

	void setTaskId(Long taskId);

	void setActivityId(String activityId);

	void setBusinessKey(String businessKey);

	void setEntityNumber(String entityNumber);

	void setEntityName(ILocaleString entityName);

	void setUserId(Long userId);

	void setOpinion(ILocaleString opinion);

	void setHandleState(String handleState);

	void setExecutionType(String executionType);
}
