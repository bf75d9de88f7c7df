/*
 * Keeps a per-thread stack of command contexts, so a nested command sees its own context, and its
 * caller's comes back once it is removed. setCommandContext and removeCommandContext must be
 * called in pairs on the same thread.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The command contexts open on the current thread, innermost first.
 */
public class Context {
	/**
	 * withInitial gives each thread its own empty deque, so getCommandContext returns null instead
	 * of failing when no command runs.
	 */
	private static final ThreadLocal<Deque<CommandContext>> COMMAND_CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

	private Context() {
	}

	public static CommandContext getCommandContext() {
		return COMMAND_CONTEXTS.get().peek();
	}

	public static void setCommandContext(CommandContext commandContext) {
		COMMAND_CONTEXTS.get().push(commandContext);
	}

	/**
	 * pop throws NoSuchElementException on an empty deque, so each remove must follow a matching
	 * set.
	 */
	public static void removeCommandContext() {
		COMMAND_CONTEXTS.get().pop();
	}

	/** The configuration of the running command, or of the default engine outside a command. */
	public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		CommandContext commandContext = getCommandContext();
		if (commandContext != null) {
			return commandContext.getProcessEngineConfiguration();
		}
		ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
		return engine == null ? null : engine.getProcessEngineConfiguration();
	}
}
