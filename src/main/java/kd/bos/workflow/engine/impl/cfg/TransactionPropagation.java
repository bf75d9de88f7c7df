package kd.bos.workflow.engine.impl.cfg;

/**
 * How a command's transaction relates to the one already running.
 */
public enum TransactionPropagation {
	/**
	 * REQUIRED joins the running transaction, REQUIRES_NEW starts its own, NOT_SUPPORTED runs
	 * without one.
	 */
	REQUIRED, REQUIRES_NEW, NOT_SUPPORTED
}
