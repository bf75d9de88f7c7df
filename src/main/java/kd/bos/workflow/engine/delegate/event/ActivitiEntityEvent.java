package kd.bos.workflow.engine.delegate.event;

/**
 * An event about an entity, such as its insert, update or delete.
 */
public interface ActivitiEntityEvent extends ActivitiEvent {

	/**
	 * The inserted, updated or deleted entity the event is about.
	 */
	Object getEntity();
}
