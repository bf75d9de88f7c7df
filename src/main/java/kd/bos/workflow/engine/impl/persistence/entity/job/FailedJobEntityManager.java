package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;

/**
 * Failed jobs (entity wf_failedjob): dead-letter jobs kept after their process ended, for a person
 * to look at.
 */
public interface FailedJobEntityManager {

	/** Writes the dead-letter job of the row (its T_WF_DEADLETTERJOB columns and _L texts) as a failed job. */
	void createFailedJobByDeadLetterJob(Row deadLetterJob);
}
