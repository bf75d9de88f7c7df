package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process models: audit flows, business flows and no-code flows.
 */
public enum ModelType {
	/**
	 * Each constant's name() is its text, so renaming a constant changes that text.
	 */
	AuditFlow, BizFlow, NoCodeFlow
}
