/*
 * Read-only contract for a history process instance: the ids of itself, its definition, parent and
 * starter, plus bill, type, trace and end data.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A process instance, running or finished, in history (entity wf_hiprocinst).
 */
public interface HistoricProcessInstanceEntity extends Entity {

	Long getProcessInstanceId();

	Long getProcessDefinitionId();

	Long getSuperProcessInstanceId();

	String getBusinessKey();

	String getEntitynumber();

	String getBillNo();

	String getProcessType();

	String getBizTraceNo();

	Long getTestingPlanId();

	Long getStartUserId();

	Date getEndTime();
}
