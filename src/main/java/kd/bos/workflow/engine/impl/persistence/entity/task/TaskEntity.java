package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A task waiting to be handled (entity wf_task); its business-mapping fields (biz_*) hold values of its bill.
 */
public interface TaskEntity extends Entity, VariableScope {

	ILocaleString getName();

	String getTaskDefinitionKey();

	Long getProcessDefinitionId();

	Long getProcessInstanceId();

	/**
	 * This id is the execution's. getExecution loads it once and keeps it, while
	 * getProcessInstance loads again on each call.
	 */
	Long getExecutionId();

	/** The execution the task belongs to, read in the running command. */
	ExecutionEntity getExecution();

	/** The execution of the task's process instance, read in the running command. */
	ExecutionEntity getProcessInstance();

	Long getParentTaskId();

	String getBusinessKey();

	String getEntityNumber();

	String getCategory();

	String getHandleState();

	String getExecutionType();

	Date getDueDate();

	/** Sets a variable of this task only. */
	void setVariableLocal(String variableName, Object value);

	/** The task event being notified to its listeners, or null; not stored. */
	String getEventName();

	void setEventName(String eventName);
}
