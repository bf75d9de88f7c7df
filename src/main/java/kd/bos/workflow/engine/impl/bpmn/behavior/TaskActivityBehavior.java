package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The behaviour of a node the engine passes by itself: the execution leaves it at once.
 * Subclasses do the node's work first.
 */
public class TaskActivityBehavior implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized. After deserialization the field is null, because the
	 * initializer does not run again.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());

	public void execute(DelegateExecution execution) {
		leave(execution);
	}

	/** Leaves the node over its outgoing flow. */
	protected void leave(DelegateExecution execution) {
		// The execution must be an ExecutionEntity, or the cast fails.
		BpmnActivityBehavior.leave((ExecutionEntity) execution);
	}

	/** Sets who runs the node's services; the engine keeps the current user. */
	protected void replaceServiceExecutor(DelegateExecution execution, AutoTask autoTask) {
	}
}
