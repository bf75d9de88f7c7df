package kd.bos.workflow.engine.impl.cmd.job;

/**
 * How jobs stored in the workflow database are looked at.
 */
public interface ILocalJobHandleStrategy {

	/**
	 * Whether a dead-letter job with that id is stored.
	 */
	boolean exsitDeadLetterJob(Long id);
}
