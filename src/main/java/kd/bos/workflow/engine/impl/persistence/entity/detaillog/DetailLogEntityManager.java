package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * Reads and writes wf_detaillog steps. The two record-from methods write nothing for a task that
 * is missing from history or is not a no-code flow's.
 */
public interface DetailLogEntityManager extends EntityManager<DetailLogEntity> {

	/** Stores the step, dated now. */
	void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog);

	/** The comment on a no-code flow's task as a step: its user and message as the opinion. */
	void recordDetailLogFromComment(CommandContext commandContext, CommentEntity comment);

	/** The transfer or delegation of a no-code flow's task as a step: by its owner, to the assignee as the opinion. */
	void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity handleLog);

	/**
	 * The steps logged for the task; no order is asked for.
	 */
	List<DetailLogEntity> findDetailLogsByTaskId(Long taskId);


	/**
	 * The detail logs that pass the filter (SQL on the log a, starting with " and", with its
	 * parameters), in the order given, as rows of id, taskId, procinstId, procdefId, activityId,
	 * activityName, entityNumber, businessKey, createDate, processName, assigneeId, assigneeAvatar,
	 * assignee, handleState, category, opinion, errorMessage, channel, messageId, nodeBusinessKey and
	 * nodeEntityNumber; texts in the current language.
	 */
	DynamicObjectCollection getDetailLogList(String filterSql, List<Object> params, String orderBy);
}
