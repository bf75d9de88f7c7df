package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

	// -- a process instance has ended (issue 11) --
	/**
	 * The engine's step when a process instance has ended (its end event reached, or the process
	 * ended by a withdraw), called in the command that ends it: once that command has committed,
	 * ProcessInstanceFinishListener evicts its model, runs the immediate cleaners (wf.useCleanFrame)
	 * and compacts its history (wf.enableZipProcessData), and a root instance's jobs move to history.
	 */
	void processInstanceEnded(ExecutionEntity processInstance);
}
