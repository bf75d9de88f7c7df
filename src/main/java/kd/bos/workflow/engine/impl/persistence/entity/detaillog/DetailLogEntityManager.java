package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DetailLogEntityManager extends EntityManager<DetailLogEntity> {

	/**
	 * The detail logs that pass the filter (SQL on the log a, starting with " and", with its
	 * parameters), in the order given, as rows of id, taskId, procinstId, procdefId, activityId,
	 * activityName, entityNumber, businessKey, createDate, processName, assigneeId, assigneeAvatar,
	 * assignee, handleState, category, opinion, errorMessage, channel, messageId, nodeBusinessKey and
	 * nodeEntityNumber; texts in the current language.
	 */
	DynamicObjectCollection getDetailLogList(String filterSql, List<Object> params, String orderBy);
}
