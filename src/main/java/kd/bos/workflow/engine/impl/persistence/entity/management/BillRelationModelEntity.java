package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A relation model between two bills, of a relation type (entity bpm_billrelationmodel).
 */
public interface BillRelationModelEntity extends Entity {

	/**
	 * The bill on each side of the relation, read as stored text.
	 */
	String getSrcbill();

	String getTargetbill();
}
