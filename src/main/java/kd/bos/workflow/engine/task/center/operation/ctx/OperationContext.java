package kd.bos.workflow.engine.task.center.operation.ctx;

/**
 * The task an operation of the task centre runs on, with its process and node.
 */
public class OperationContext {

	private final Long taskId;
	private final Long processInstanceId;
	private final Long processDefinitionId;
	private final String elementId;

	/**
	 * Every field is final and set only here. elementId is the node's id in the process model.
	 */
	public OperationContext(Long taskId, Long processInstanceId, Long processDefinitionId, String elementId) {
		this.taskId = taskId;
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
		this.elementId = elementId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getElementId() {
		return elementId;
	}
}
