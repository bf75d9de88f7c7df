package kd.bos.workflow.service.impl;

/**
 * The states of the workflow engine service.
 */
public enum WorkflowEngineStatus {
	/**
	 * Declaration order sets ordinal(), so reordering or inserting constants changes it.
	 */
	STOPPED, STARTING, STARTED, STOPPING, ERRORED
}
