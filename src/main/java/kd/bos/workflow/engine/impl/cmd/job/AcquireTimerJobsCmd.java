/*
 * Loads the timer jobs whose duedate is at or before the engine clock's current time. Each one is
 * converted with the job manager, and the converted jobs are returned in the same order.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/**
 * Makes the workflow's timer jobs that are due by the engine clock executable jobs, and queues
 * them once the command has committed; gives them.
 */
public class AcquireTimerJobsCmd implements Command<List<JobEntity>> {

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("duedate", "<=", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime()) });
		List<JobEntity> jobs = new ArrayList<>(timerJobs.size());
		for (TimerJobEntity timerJob : timerJobs) {
			jobs.add(commandContext.getJobManager().moveTimerJobToExecutableJob(timerJob));
		}
		// When nothing is due, no listener is added and the empty list is returned. Otherwise the
		// jobs are sent to the message queue in closed, after the context closes, rather than
		// inside execute while the conversion is still uncommitted.
		if (!jobs.isEmpty()) {
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("queue due timer jobs") {
				@Override
				public void closed(CommandContext commandContext) {
					JobUtil.sendJobToMQ(jobs);
				}
			});
		}
		return jobs;
	}
}
