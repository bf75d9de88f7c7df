package kd.bos.workflow.bpmn.model;

/**
 * A node bound to the bills of one entity.
 */
public interface IEntitySupport {

	/**
	 * The number of the entity whose bills the node works on.
	 */
	String getEntityNumber();
}
