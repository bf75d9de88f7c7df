/*
 * Builds one detail-log step as a new wf_detaillog dynamic object and fills it through setters,
 * each writing one property of that object by name. Nothing is read back here, and no creation
 * date is set; DetailLogEntityManagerImpl.recordDetailLog stamps createDate just before inserting.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DetailLogEntityImpl extends AbstractEntity implements DetailLogEntity {

	/** A new detail log, not yet saved. */
	public DetailLogEntityImpl() {
		dynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_detaillog");
	}

	@Override
	public void setProcInstId(Long procInstId) {
		dynamicObject.set("procInstId", procInstId);
	}

	@Override
	public void setTaskId(Long taskId) {
		dynamicObject.set("taskId", taskId);
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set("activityId", activityId);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	public void setEntityName(ILocaleString entityName) {
		dynamicObject.set("entityName", entityName);
	}

	@Override
	public void setUserId(Long userId) {
		// The user id is stored under the property assigneeId, so the detail-log list reads it
		// back as assigneeId.
		dynamicObject.set("assigneeId", userId);
	}

	@Override
	public void setOpinion(ILocaleString opinion) {
		dynamicObject.set("opinion", opinion);
	}

	@Override
	public void setHandleState(String handleState) {
		dynamicObject.set("handleState", handleState);
	}

	@Override
	public void setExecutionType(String executionType) {
		dynamicObject.set("executionType", executionType);
	}
}
