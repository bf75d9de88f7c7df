package kd.bos.workflow.engine.delegate.event;

/**
 * The kinds of events the engine dispatches.
 */
public enum ActivitiEventType {
	/** An entity was inserted. */
	ENTITY_CREATED,
	/** An entity was updated. */
	ENTITY_UPDATED,
	/** An entity was deleted. */
	ENTITY_DELETED,
	/**
	 * Job events; createAsyncMessageEvent can carry their job id and cause.
	 */
	JOB_EXECUTION_FAILURE,
	JOB_EXECUTION_FINISH,
	JOB_FINISH_DOTESTINGPLAN
}
