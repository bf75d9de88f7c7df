package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An execution of a process instance (entity wf_execution); the process instance is its root execution,
 * whose id is the process instance id.
 */
public interface ExecutionEntity extends Entity, DelegateExecution {

	String getBusinessKey();

	String getEntityNumber();

	String getBillNo();

	Long getProcessDefinitionId();

	/**
	 * For a process instance, its own id; for a child execution, the instance it belongs to.
	 */
	Long getProcessInstanceId();

	Long getRootProcessInstanceId();

	Long getParentId();

	/**
	 * Set on the execution of a called process; getSuperExecution loads the execution this points
	 * to.
	 */
	Long getSuperExecutionId();

	String getProcessType();

	String getActivityId();

	ILocaleString getActivityName();

	ILocaleString getName();

	/**
	 * Stored as SuspensionState.ACTIVE "1" or SUSPENDED "2".
	 */
	String getSuspensionState();

	Long getStartUserId();

	Long getCurrentTaskId();

	/** A process instance is the execution without a parent. */
	boolean isProcessInstanceType();

	/** The execution of the parent process that called this one, or null. */
	ExecutionEntity getSuperExecution();

	/** The model's node the execution is at, or null. */
	FlowElement getCurrentFlowElement();

	/** The value of the execution's own variable (not a task's), or null. */
	Object getVariableLocal(String variableName);

	// -- process runtime --
	/** The id of the node the execution is at. */
	String getCurrentActivityId();

	/** Moves the execution to the node (its id and name); the caller stores it. */
	void setCurrentFlowElement(FlowElement flowElement);
}
