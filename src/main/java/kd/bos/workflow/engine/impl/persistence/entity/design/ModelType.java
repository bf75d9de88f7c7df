package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process model.
 */
public enum ModelType {
	NoCodeFlow
}
