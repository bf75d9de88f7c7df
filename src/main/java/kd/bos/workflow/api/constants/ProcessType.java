package kd.bos.workflow.api.constants;

/**
 * The kinds of running processes: audit flows, business flows and no-code flows.
 */
public enum ProcessType {
	/**
	 * Renaming a constant changes its name() and what valueOf accepts.
	 */
	AuditFlow, BizFlow, NoCodeFlow
}
