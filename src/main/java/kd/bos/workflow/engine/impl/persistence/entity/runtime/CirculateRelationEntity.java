package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A bill's place in a business flow: the activity instance that the bill reached (entity
 * wf_circulaterelation).
 */
public interface CirculateRelationEntity extends Entity {

	String getEntityNumber();

	String getBusinessKey();

	/**
	 * The activity instance the bill reached in the business flow.
	 */
	Long getActInstId();
}
