package kd.bos.workflow.engine.delegate;

/**
 * What a process's variables are read in: an execution, a task, or a bill's own scope.
 */
public interface VariableScope {

	/**
	 * The named variable as this scope sees it.
	 */
	Object getVariable(String name);

	/** A variable kept only while the scope lives. */
	void setTransientVariable(String name, Object value);
}
