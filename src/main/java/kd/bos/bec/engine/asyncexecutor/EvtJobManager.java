/*
 * Declares how business-event jobs are created and moved among the executable, timer and
 * dead-letter stages, each stage with its own entity type. The return types show the stage a job
 * ends in: EvtTimerJobEntity, EvtDeadLetterJobEntity or EvtJobEntity.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.AbstractEvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;

/**
 * Creates business-event jobs and moves them between the executable, timer and dead-letter tables.
 */
public interface EvtJobManager {

	EvtJobEntity createEventDispatchJob(Map<String, Object> params, Map<String, Object> variable);

	EvtJobEntity createCommonEvtJob(EventDispatchContext context, String type);

	EvtTimerJobEntity moveEvtJobToTimerJob(AbstractEvtJobEntity job);

	/**
	 * The throwable travels with the job, since a dead-letter entity has fields for an error code,
	 * error type, solution and exception stack.
	 */
	EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(AbstractEvtJobEntity job, Throwable exception);

	EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity evtTimerJob, StringBuilder log);

	/**
	 * A whole list of timer jobs goes in, yet a single EvtJobEntity comes back.
	 */
	EvtJobEntity moveEvtTimerJobToExecutableJobs(List<EvtTimerJobEntity> evtTimerJobs);

	EvtJobEntity moveDeadLetterJobToExecutableEvtJob(EvtDeadLetterJobEntity deadLetterJobEntity, int retries);

	void eventSendMqdirct(List<EvtJobEntity> jobs);
}
