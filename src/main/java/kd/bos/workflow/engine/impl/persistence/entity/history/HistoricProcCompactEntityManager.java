/*
 * Declares the lookups over compacted process history, where a compact record per process instance
 * holds that instance's activity history in serialized form. The methods find or delete such
 * records and rebuild activity entities from them by process instance, business key, task,
 * activity instance or activity id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public abstract interface HistoricProcCompactEntityManager extends EntityManager<HistoricProcCompactEntity> {

	public abstract HistoricProcCompactEntity findByProcInstId(Long procInstId);

	public abstract List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds);

	/**
	 * Removes the compact record of one process instance together with its business-key relation
	 * records.
	 */
	public abstract void deleteHistoricActInstWideEntityByProcInstId(Long procInstId);

	/**
	 * fieldList limits which properties the returned entities carry; a null or empty set returns
	 * whole entities.
	 */
	public abstract List<HistoricActivityInstanceEntity> getEntitysFromWideByBusinessKeysAndActType(
			Set<String> businessKeys, String actType, Set<String> fieldList);

	public abstract List<HistoricActivityInstanceEntity> getEntitysFromWide(Long processInstanceId, String orderBy);

	public abstract List<HistoricActivityInstanceEntity> getEntitysFromWideByProcInstIdsAndActType(
			Set<Long> processInstanceIds, String actType, Set<String> fieldList);

	public abstract HistoricActivityInstanceEntity getEntitysFromWideByTaskId(Long taskId);

	public abstract HistoricActivityInstanceEntity getEntitysFromWideActivityInstId(Long procInstId,
			Long activityInstId);

	public abstract List<HistoricActivityInstanceEntity> getEntitysFromWideByActivityId(Long procInstId,
			String activityId, String orderBy);

	public abstract HistoricActivityInstanceEntity getActFromWideByBusinessKeyAndId(String businessKey,
			Long activityInstId);

}
