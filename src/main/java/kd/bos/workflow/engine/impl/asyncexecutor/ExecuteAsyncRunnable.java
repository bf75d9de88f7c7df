package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;

import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Runs one job on this thread: the engine's handler of its handler type, in a command of its own
 * whose transaction also records the job completed. When the handler fails, its transaction rolls
 * back and, in a new one, the job is recorded errored with one retry less; the job (a workflow or
 * a business-event one) then waits as a timer job of its kind for its next try, or becomes a dead
 * letter when no retries are left or its error is not one to retry. The strategy of the job's
 * source writes the job where it is stored. A failed handler is not thrown on.
 */
public class ExecuteAsyncRunnable implements Runnable {
	private static final Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

	protected final JobEntity job;
	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	protected JobHandleStrategy strategy;
	protected long start;

	public ExecuteAsyncRunnable(JobEntity job, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.job = job;
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public void run() {
		// The strategy is picked from the job's source on every run. The completion path and the
		// failure path both write through it, so it must be set before either command runs.
		strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), "");
		strategy.setSource(job.getSource());
		strategy.setProcessEngineConfiguration(processEngineConfiguration);
		// Taken before the command opens, so the duration covers the transaction's setup as well
		// as the handler. For example, a start at 1,000 ms and a finish at 1,450 ms record 450.
		start = System.currentTimeMillis();
		// Each command gets a new transaction, apart from any the caller has. The failure command
		// reuses this config, so the error record commits even though the job's own transaction
		// rolled back.
		CommandConfig config = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
		try {
			processEngineConfiguration.getCommandExecutor().execute(config, commandContext -> {
				executeJob(commandContext);
				// Completion is recorded in the handler's transaction, so it is recorded only if
				// the handler returned. An exception thrown by finish also lands in the catch and
				// counts as a failure.
				finish(JobStateEnum.COMPLETED, true);
				return null;
			});
		} catch (RuntimeException e) {
			// Only RuntimeException is caught. If the failure command itself throws, that
			// exception leaves run.
			log.info(String.format("job[%s] failed: %s", job.getId(), e.getMessage()));
			processEngineConfiguration.getCommandExecutor().execute(config, commandContext -> {
				handleFailedJob(e);
				return null;
			});
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void executeJob(CommandContext commandContext) {
		JobHandler handler = processEngineConfiguration.getJobHandlers().get(job.getJobHandlerType());
		if (handler == null) {
			// Thrown inside the command, so a job of an unknown type takes the failure path.
			// Whether it is retried depends on this exception's needsRetry.
			throw new WFEngineException(String.format("no handler of job type [%s]", job.getJobHandlerType()));
		}
		// Handlers get a null execution when the job names none.
		ExecutionEntity execution = WfUtils.isEmpty(job.getExecutionId()) ? null
				: commandContext.getExecutionEntityManager().findById(job.getExecutionId());
		handler.execute(job, job.getJobHandlerConfiguration(), execution, commandContext);
	}

	protected void finish(JobStateEnum state, boolean success) {
		job.setState(state.getNumber());
		job.setDuration(System.currentTimeMillis() - start);
		strategy.updateJobState(job, success);
		strategy.notifyJobFinished(job);
	}

	protected void handleFailedJob(RuntimeException exception) {
		// The count drops before the check below. A job with 3 retries left is tried again with 2;
		// a job with 1 left reaches 0 and becomes a dead letter.
		job.setRetries(job.getRetries() - 1);
		job.setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
		finish(JobStateEnum.ERRORED, false);
		// A failure that is not a WFEngineException is always retried while retries remain.
		boolean retry = job.getRetries() > 0
				&& (!(exception instanceof WFEngineException) || ((WFEngineException) exception).needsRetry());
		if (retry) {
			// The due date is the engine clock's time plus the retry wait. For example, 1,000,000
			// ms plus a 5,000 ms wait gives 1,005,000 ms. On the dead-letter path the old due date
			// is kept.
			job.setDuedate(new Date(processEngineConfiguration.getClock().getCurrentTime().getTime()
					+ processEngineConfiguration.getAsyncExecutor().getRetryWaitTimeInMillis()));
		}
		// Business-event jobs go through their own job manager; every other job goes through the
		// engine's.
		if (job instanceof EvtJobEntity) {
			EvtJobManager jobManager = new DefaultEvtJobManager(processEngineConfiguration);
			if (retry) {
				jobManager.moveEvtJobToTimerJob((EvtJobEntity) job);
			} else {
				jobManager.moveEvtJobToDeadLetterJob((EvtJobEntity) job, exception);
			}
		} else if (retry) {
			processEngineConfiguration.getJobManager().moveJobToTimerJob(job);
		} else {
			processEngineConfiguration.getJobManager().moveJobToDeadLetterJob(job, exception);
		}
	}
}
