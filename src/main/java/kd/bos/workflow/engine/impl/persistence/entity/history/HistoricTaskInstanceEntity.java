/*
 * Read-only contract for a history task: its name, node key, process and parent task, plus
 * category, handle state, execution and process type, and end time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A task, handled or not, in history (entity wf_hitaskinst).
 */
public interface HistoricTaskInstanceEntity extends Entity {

	ILocaleString getName();

	String getTaskDefinitionKey();

	Long getProcessInstanceId();

	Long getParentTaskId();

	String getCategory();

	String getHandleState();

	String getExecutionType();

	String getProcessType();

	Date getEndTime();
}
