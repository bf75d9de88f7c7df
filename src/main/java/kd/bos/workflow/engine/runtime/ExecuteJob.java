package kd.bos.workflow.engine.runtime;

/**
 * A job as it is run: who runs it, in which state, under which trace.
 */
public interface ExecuteJob {

	/**
	 * This type has only getters, so a job is read through it and never changed.
	 */
	Long getId();

	String getExecutor();

	String getState();

	String getRootTraceNo();
}
