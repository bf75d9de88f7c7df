package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

	/** The bill's processes that have not ended, the latest first (so a sub-process comes before its parent). */
	List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businessKey);

	/** The processes the process instance called (its sub-processes), ended or not. */
	List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long procInstId);

	// -- task centre lists --
	/**
	 * One page of the finished processes the user started, from every storage: of the bill type
	 * and entity when given, and passing the caller's filter (SQL on the process a and its texts
	 * b), in the caller's order and then the latest finished first.
	 */
	DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, List<Object> params, String orderBy);

	/**
	 * Counts the finished processes the user started, across every storage, for the same bill
	 * type, entity and filter as getHiProinstanceByStartuserid.
	 */
	Long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/** As getHiProinstanceCountByStartuserid, of the approval flows (AuditFlow) only. */
	Long getHiProinstanceUnionCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/** One page of the finished processes the user started, from every storage, for the query. */
	DynamicObjectCollection getApplyedProcess(EntityQueryParams query);

	/**
	 * Counts the rows getApplyedProcess gives for the query, across all its pages.
	 */
	Long getApplyedProcessCount(EntityQueryParams query);
}
