package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A variable's last value, in history (entity wf_hivarinst), kept as text.
 */
public interface HistoricVariableInstanceEntity extends Entity {

	Long getProcessInstanceId();

	Long getTaskId();

	String getName();

	/**
	 * Read from the field textValue.
	 */
	String getValue();
}
