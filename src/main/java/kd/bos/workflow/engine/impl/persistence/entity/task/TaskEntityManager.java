package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskEntityManager extends EntityManager<TaskEntity> {

	List<TaskEntity> findTasksByBusinessKey(String businessKey);

	/** The task holding only the given fields (and its id), or null. */
	TaskEntity findById(Long id, String selectFields);

	/** At most size tasks of the bill entity created before the date, in the given order. */
	List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date before, String orderBy, int size);
}
