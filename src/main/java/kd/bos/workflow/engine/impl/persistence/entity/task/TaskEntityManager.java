package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of waiting tasks (entity wf_task) and of the task centre's to-handle lists. The list,
 * its count, and the transfer and delegate lists share one FROM and WHERE, so a caller's filter
 * applies to all of them alike.
 */
public interface TaskEntityManager extends EntityManager<TaskEntity> {

	/**
	 * This returns every task of the bill, in no order set here.
	 */
	List<TaskEntity> findTasksByBusinessKey(String businessKey);

	/** The task holding only the given fields (and its id), or null. */
	TaskEntity findById(Long id, String selectFields);

	/** At most size tasks of the bill entity created before the date, in the given order. */
	List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date before, String orderBy, int size);

	// -- task centre lists --
	/**
	 * One page of the user's tasks to handle, for the client (endType "pc" or "mobile"; null for
	 * both): of the bill type and entity when given, and passing the caller's filter (SQL on the
	 * task a, its texts b, the user's participant row c and its texts cl, with its parameters), in
	 * the caller's order and then the newest first.
	 */
	DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, String endType, List<Object> params, String orderBy);

	/** The number of the user's tasks to handle, on every client. */
	Long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/** As getToHandleTasksByParticipantIdForMC, the tasks others transferred to the user. */
	DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);

	/** As getToHandleTasksByParticipantIdForMC, the tasks others delegated to the user. */
	DynamicObjectCollection getDelegateToHandleTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);

	// -- no-code processes --
	/** The tasks with those ids. */
	List<TaskEntity> findByTaskIds(List<Long> taskIds);
}
