package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Holds the records of finished jobs, each written from its job by copyAndInsert.
 */
public interface HistoricJobRecordEntityManager extends EntityManager<HistoricJobRecordEntity> {

	/** Writes the record of the finished job, with the job's id. */
	HistoricJobRecordEntity copyAndInsert(JobEntity jobEntity);
}
