/*
 * Wraps one wf_hicompactrela row as a dynamic object: the process instance id can be read and
 * written, while the entity number and business key are only written.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricCompactRelaEntityImpl extends AbstractEntity implements HistoricCompactRelaEntity {

	@Override
	public Long getProcessInstanceId() {
		return dynamicObject.getLong("processInstanceId");
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	public void setBusinesskey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}
}
