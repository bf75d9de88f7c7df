package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Executions and process instances: the task centre's lists, and the step taken when a process
 * instance ends.
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

	// -- task centre lists --
	/**
	 * One page of the running processes the user started, sub-processes left out: of the bill type
	 * and entity when given, and passing the caller's filter (SQL on the execution a and its texts
	 * b), in the caller's order and then the newest first.
	 */
	DynamicObjectCollection getRootProinstancesByStartuserid(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, List<Object> params, String orderBy);

	/**
	 * The total for the same filters as getRootProinstancesByStartuserid. Pass the same filterSql
	 * and params as the page query, so the count matches its pages.
	 */
	Long getRootProinstancesCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);

	/** One page of the running processes the user started, for the query. */
	DynamicObjectCollection getToApplyProcess(EntityQueryParams query);

	/**
	 * The total for the same query as getToApplyProcess, used to size its pages.
	 */
	Long getToApplyProcessCount(EntityQueryParams query);
	// -- a process instance has ended --
	/**
	 * The engine's step when a process instance has ended (its end event reached, or the process
	 * ended by a withdraw), called in the command that ends it: its history ends (unless it has
	 * already, as a withdraw ends it with its own end type) and the process's execution listeners
	 * and plug-ins are told of the end (event "end"); once that command has committed,
	 * ProcessInstanceFinishListener evicts its model, runs the immediate cleaners (wf.useCleanFrame)
	 * and compacts its history (wf.enableZipProcessData), and a root instance's jobs move to history.
	 */
	void processInstanceEnded(ExecutionEntity processInstance);

	/** As processInstanceEnded, with the event told (end, or procInstWithdraw when a withdraw ends it). */
	void processInstanceEnded(ExecutionEntity processInstance, String eventName);
}
