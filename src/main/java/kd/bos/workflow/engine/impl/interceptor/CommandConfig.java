package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;

/**
 * How a command runs: whether it may join the command context already open on the thread, and
 * its transaction.
 */
public class CommandConfig {
	private final boolean contextReusePossible;
	private final TransactionPropagation propagation;

	/**
	 * The default joins an open context, and REQUIRED takes part in a transaction already open on
	 * the thread.
	 */
	public CommandConfig() {
		this(true, TransactionPropagation.REQUIRED);
	}

	/**
	 * With contextReusePossible false, CommandExecutor always opens a new context, even when one
	 * is open.
	 */
	public CommandConfig(boolean contextReusePossible, TransactionPropagation propagation) {
		this.contextReusePossible = contextReusePossible;
		this.propagation = propagation;
	}

	public boolean isContextReusePossible() {
		return contextReusePossible;
	}

	public TransactionPropagation getTransactionPropagation() {
		return propagation;
	}

	/** A command with its own context and its own transaction. */
	public CommandConfig transactionRequiresNew() {
		return new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
	}

	/**
	 * Never joins an open context, and its context runs without a transaction.
	 */
	public CommandConfig transactionNotSupported() {
		return new CommandConfig(false, TransactionPropagation.NOT_SUPPORTED);
	}
}
