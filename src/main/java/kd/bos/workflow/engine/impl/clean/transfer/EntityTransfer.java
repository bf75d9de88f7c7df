package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;

/**
 * How the properties of a source entity map onto those of a target entity.
 */
public interface EntityTransfer {

	/** The value of the target property, taken from a row of the source entity. */
	Object getTargetValue(String targetProperty, Row sourceRow);

	/** The target's property that receives the source property, or null when it has none. */
	String getTargetProperty(String sourceProperty);
}
