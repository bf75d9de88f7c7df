package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A finished process instance packed into one row (entity wf_historicproccompact): its activity
 * instances are kept as JSON in actinfo.
 */
public interface HistoricProcCompactEntity extends Entity {

	/**
	 * Apart from this id, the entity's fields can only be set here and not read.
	 */
	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	void setProcessDefinitionId(Long processDefinitionId);

	void setBusinessKey(String businessKey);

	void setEntityNumber(String entityNumber);

	void setBillNo(String billNo);

	void setProcessType(String processType);

	void setBizTraceNo(String bizTraceNo);

	void setCreateDate(Date createDate);
}
