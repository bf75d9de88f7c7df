package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Runs commands. A command joins the open command context when its config allows it; otherwise it
 * gets a context of its own on Context's stack and a transaction as its config says, which
 * commits when the command returns and rolls back when it throws.
 */
public class CommandExecutor {
	private final ProcessEngineConfigurationImpl processEngineConfiguration;
	private final CommandConfig defaultConfig = new CommandConfig();

	public CommandExecutor(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public CommandConfig getDefaultConfig() {
		return defaultConfig;
	}

	public <T> T execute(Command<T> command) {
		return execute(defaultConfig, command);
	}

	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext current = Context.getCommandContext();
		// A closed context cannot be joined, so a command started from a closed or closeFailure
		// listener runs separately.
		if (config.isContextReusePossible() && current != null && !current.isClosed()) {
			// A joined command opens no transaction and runs no listeners of its own; its
			// exception reaches the outer command.
			return command.execute(current);
		}
		TXHandle tx;
		switch (config.getTransactionPropagation()) {
			case REQUIRES_NEW:
				tx = TX.requiresNew("wf-command");
				break;
			case NOT_SUPPORTED:
				tx = TX.notSupported("wf-command");
				break;
			default:
				tx = TX.required("wf-command");
		}
		CommandContext context = new CommandContext(command, processEngineConfiguration);
		Context.setCommandContext(context);
		try {
			T result;
			try {
				result = command.execute(context);
				// closing runs inside the try: a listener that throws here rolls the command back
				// as if the command itself had failed.
				context.closing();
			} catch (RuntimeException | Error e) {
				// Marked first, so the close that follows rolls back instead of committing.
				tx.markRollback();
				tx.close();
				context.closeFailure(e);
				throw e;
			}
			// Commits after the closing listeners, so what they wrote commits with the command.
			tx.close();
			// The commit has already happened, so an exception from a closed listener propagates
			// without undoing it.
			context.closed();
			return result;
		} finally {
			// Runs on every path, so the context opened above never stays on the thread after
			// execute returns.
			Context.removeCommandContext();
		}
	}
}
