package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the jobs of one handler type; the engine keeps one handler a type (see
 * ProcessEngineConfigurationImpl.getJobHandlers) and ExecuteAsyncRunnable calls it inside a command.
 * A failure is thrown; the runnable then retries the job or makes it a dead letter.
 */
public interface JobHandler<T extends JobEntity> {

	/**
	 * Compared with a job's handler type to pick the handler that runs it.
	 */
	String getType();

	/** execution is the job's execution, or null for a job without one (business-event jobs). */
	void execute(T job, String configuration, ExecutionEntity execution, CommandContext commandContext);
}
