package kd.bos.workflow.engine.impl.interceptor;

/**
 * A unit of engine work, run by the CommandExecutor inside a CommandContext.
 */
public interface Command<T> {

	/**
	 * Called with the context it runs in; its return value is what CommandExecutor.execute
	 * returns.
	 */
	T execute(CommandContext commandContext);
}
