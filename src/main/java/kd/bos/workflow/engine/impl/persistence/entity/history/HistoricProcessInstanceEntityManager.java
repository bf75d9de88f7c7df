package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

	/** The bill's processes that have not ended, the latest first (so a sub-process comes before its parent). */
	List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businessKey);

	/** The processes the process instance called (its sub-processes), ended or not. */
	List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long procInstId);
}
