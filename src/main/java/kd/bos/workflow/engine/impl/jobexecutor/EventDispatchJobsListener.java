package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;

/**
 * Sends business-event jobs to the job queue once the command that stored them has committed;
 * nothing is sent when the command fails. The mode ("retry" for jobs back from timers) is logged.
 */
public class EventDispatchJobsListener extends DefaultCommandContextCloseListener {
	private final List<EvtJobEntity> jobs;
	private final String mode;

	/**
	 * Jobs sent through this constructor are logged with the mode "dispatch".
	 */
	public EventDispatchJobsListener(List<EvtJobEntity> jobs) {
		this(jobs, "dispatch");
	}

	public EventDispatchJobsListener(List<EvtJobEntity> jobs, String mode) {
		super("send event jobs to the queue");
		// The list is kept, not copied, so jobs added to it before the commit are sent too.
		this.jobs = jobs;
		this.mode = mode;
	}

	@Override
	public void closed(CommandContext commandContext) {
		// Runs only after the commit, so consumers of the queue find the jobs already stored; on
		// failure only the inherited log line is written.
		JobUtil.sendJobToMQ(jobs);
		log.info(String.format("sent %s event jobs to the queue, mode %s", jobs.size(), mode));
	}
}
