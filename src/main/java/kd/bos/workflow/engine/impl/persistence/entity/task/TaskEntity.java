package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A task waiting to be handled (entity wf_task); its business-mapping fields (biz_*) hold values of its bill.
 */
public interface TaskEntity extends Entity {

	ILocaleString getName();

	String getTaskDefinitionKey();

	Long getProcessDefinitionId();

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getParentTaskId();

	String getBusinessKey();

	String getEntityNumber();

	String getCategory();

	String getHandleState();

	String getExecutionType();

	Date getDueDate();

	/** Sets a variable of this task only. */
	void setVariableLocal(String variableName, Object value);
}
