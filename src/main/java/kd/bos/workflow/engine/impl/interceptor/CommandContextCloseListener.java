package kd.bos.workflow.engine.impl.interceptor;

/**
 * Called as a command context closes: closing and afterSessionsFlush before the transaction
 * commits, closed after it has committed, closeFailure when the command failed.
 */
public interface CommandContextCloseListener {

	void closing(CommandContext commandContext);

	/**
	 * Called on each listener only after every listener's closing has returned.
	 */
	void afterSessionsFlush(CommandContext commandContext);

	/**
	 * For one context, CommandExecutor calls either closed or closeFailure, never both.
	 */
	void closed(CommandContext commandContext);

	void closeFailure(CommandContext commandContext);
}
