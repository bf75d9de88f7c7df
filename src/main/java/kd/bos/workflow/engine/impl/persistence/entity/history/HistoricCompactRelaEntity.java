package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Which bill (entity number and business key) a packed process instance's activities belong to
 * (entity wf_hicompactrela), so packed processes can be found by business key.
 */
public interface HistoricCompactRelaEntity extends Entity {

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	void setEntityNumber(String entityNumber);

	/**
	 * Note the lower-case k in the name; this sets the businessKey field.
	 */
	void setBusinesskey(String businessKey);
}
