package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node a process instance reached, in history (entity wf_hiactinst); a call activity names the
 * sub-process instance it called.
 */
public interface HistoricActivityInstanceEntity extends Entity {

	String getActivityId();

	ILocaleString getActivityName();

	String getActivityType();

	Long getProcessInstanceId();

	Long getTaskId();

	/**
	 * For a call activity, the sub-process instance it called.
	 */
	Long getCalledProcessInstanceId();

	String getBusinessKey();

	String getEntityNumber();

	String getExecutionType();

	int getStep();

	int getLevel();

	Date getEndTime();
}
