/*
 * Keeps a history of workflow jobs. copyAndInsert takes a live JobEntity and builds a new record
 * through the inherited create(). It copies the job's attributes onto that record, including ids,
 * retries, lock data, outcome and trace numbers, and then stores it with the inherited insert. The
 * other three methods override base-class hooks: they give the concrete entity class, the column
 * list and the stored entity name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class HistoricJobRecordEntityManagerImpl extends AbstractEntityManager<HistoricJobRecordEntity> implements HistoricJobRecordEntityManager {
	public HistoricJobRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
	public HistoricJobRecordEntity copyAndInsert(JobEntity jobEntity) {
		// The record comes from the base class, not from storage, so every value in the history
		// row comes from the job passed in.
		HistoricJobRecordEntity historicJobRecordEntity = create();
		
		// The history row takes the job's own id, so a job and its history record share one
		// identifier.
		historicJobRecordEntity.setId(jobEntity.getId());
		historicJobRecordEntity.setJobType(jobEntity.getJobType());
		historicJobRecordEntity.setExclusive(jobEntity.isExclusive());
		historicJobRecordEntity.setExecutionId(jobEntity.getExecutionId());
		historicJobRecordEntity.setProcessInstanceId(jobEntity.getProcessInstanceId());
		historicJobRecordEntity.setProcessDefinitionId(jobEntity.getProcessDefinitionId());
		historicJobRecordEntity.setRetries(jobEntity.getRetries());
		historicJobRecordEntity.setExceptionMessage(jobEntity.getExceptionMessage());
		historicJobRecordEntity.setDuedate(jobEntity.getDuedate());
		historicJobRecordEntity.setRepeat(jobEntity.getRepeat());
		historicJobRecordEntity.setJobHandlerType(jobEntity.getJobHandlerType());
		historicJobRecordEntity.setJobHandlerConfiguration(jobEntity.getJobHandlerConfiguration());
		historicJobRecordEntity.setCreateDate(jobEntity.getCreateDate());
		historicJobRecordEntity.setModifyDate(jobEntity.getModifyDate());
		historicJobRecordEntity.setLockExpirationTime(jobEntity.getLockExpirationTime());
		historicJobRecordEntity.setLockOwnerId(jobEntity.getLockOwnerId());
		historicJobRecordEntity.setBusinessKey(jobEntity.getBusinessKey());
		historicJobRecordEntity.setOperation(jobEntity.getOperation());
		historicJobRecordEntity.setEntityNumber(jobEntity.getEntityNumber());
		
		historicJobRecordEntity.setElementId(jobEntity.getElementId());
		historicJobRecordEntity.setSrcJobId(jobEntity.getSrcJobId());
		historicJobRecordEntity.setRootTraceNo(jobEntity.getRootTraceNo());
		historicJobRecordEntity.setExecutor(jobEntity.getExecutor());
		
		// Outcome fields such as success, end time, duration and state are taken as they stand on
		// the job at the moment of the call.
		historicJobRecordEntity.setSuccess(jobEntity.isSuccess());
		historicJobRecordEntity.setEndTime(jobEntity.getEndTime());
		historicJobRecordEntity.setDuration(jobEntity.getDuration());
		historicJobRecordEntity.setState(jobEntity.getState());
		historicJobRecordEntity.setSource(jobEntity.getSource());
		historicJobRecordEntity.setRootJobId(jobEntity.getRootJobId());
		historicJobRecordEntity.setBizTraceNo(jobEntity.getBizTraceNo());
		historicJobRecordEntity.setOrgUnitId(jobEntity.getOrgUnitId());
		historicJobRecordEntity.setOrgViewId(jobEntity.getOrgViewId());
		// The insert runs only after every field is set, so the stored row and the returned object
		// hold the same values.
		insert(historicJobRecordEntity);
		return historicJobRecordEntity;
	}

	@Override
	public Class<? extends HistoricJobRecordEntity> getManagedEntityClass() {
		return HistoricJobRecordEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Each attribute copied in copyAndInsert has a matching entry here (32 in both), so a new
		// attribute has to be added in both places.
		return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
	}

	@Override
	public String getEntityName() {
		return "wf_historicjobrecord";
	}

}
