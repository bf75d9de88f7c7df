package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Reads history tasks and the user's handling records for the task centre lists.
 */
public interface HistoricTaskInstanceEntityManager extends EntityManager<HistoricTaskInstanceEntity> {

	/** At most size history tasks of the bill entity created before the date, in the given order. */
	List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date before, String orderBy, int size);

	// -- task centre lists --
	/**
	 * One page of the user's handling records: of the bill type and entity when given, and passing
	 * the caller's filter, in the caller's order and then the latest first. The filter's SQL names
	 * the handling record d and its history task a (with its texts b); when the history is read
	 * from the records alone (single-table query on an upgraded history), the record is a, with
	 * its texts b.
	 */
	DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql,
			List<Object> params, String orderBy);

	/**
	 * Counts the handling records for the same user, bill type, entity and filter as
	 * getHandledTasksByAssigneeid.
	 */
	Long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/** As getHandledTasksCountByAssigneeid, of the approval flows (AuditFlow) only. */
	Long getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/**
	 * The records of the tasks the user transferred, made by whom they went to; the transfer (e)
	 * gives the date.
	 */
	DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);

	/** The records made for the user by their delegates; the delegation (e) names the trustee. */
	DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);

	/** One page of the user's records (wf_hicomment) for the query. */
	DynamicObjectCollection getHandledTasks(EntityQueryParams query);

	/**
	 * Counts the records getHandledTasks gives for the query, across all its pages.
	 */
	Long getHandledTaskCount(EntityQueryParams query);

	/** One page of the records (wf_hicomment) made for the user by a delegate. */
	DynamicObjectCollection getDelegateTasks(EntityQueryParams query);

	/**
	 * Counts the records getDelegateTasks gives for the query, across all its pages.
	 */
	Long getDelegateTaskCount(EntityQueryParams query);
}
