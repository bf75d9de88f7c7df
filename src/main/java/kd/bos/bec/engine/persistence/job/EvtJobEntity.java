package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * An executable business-event job (entity evt_job, table t_evt_jobrecord; business routes keep
 * their own t_evt_jobrecord, see EvtJobDAO). Its process instance id is the id of its event.
 */
public interface EvtJobEntity extends AbstractEvtJobEntity, JobEntity {

	/**
	 * The same value as getProcessInstanceId; a job keeps no separate event field.
	 */
	Long getEventId();

	String getAppNumForSubApp();

	void setAppNumForSubApp(String appNumForSubApp);
}
