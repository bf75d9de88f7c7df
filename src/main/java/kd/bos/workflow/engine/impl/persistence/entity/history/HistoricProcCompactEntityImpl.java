/*
 * Mostly write-only view of a packed process instance row: setters put process, definition, bill,
 * type, trace number and creation date into the wrapped dynamic object, and only the process
 * instance id can be read back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricProcCompactEntityImpl extends AbstractEntity implements HistoricProcCompactEntity {

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set("processDefinitionId", processDefinitionId);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	public void setBillNo(String billNo) {
		dynamicObject.set("billNo", billNo);
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set("processType", processType);
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set("bizTraceNo", bizTraceNo);
	}

	@Override
	public void setCreateDate(Date createDate) {
		// The date is stored as given; nothing here sets it to now, unlike the event log's opdate.
		dynamicObject.set("createDate", createDate);
	}
}
