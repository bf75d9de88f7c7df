package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Makes the engine's jobs of tasks and executions and schedules them, makes due timer jobs
 * executable, and moves failed jobs to timer jobs for their next try or to dead-letter jobs.
 */
public class JobManager {
	/** Handler type of the job that analyses a new task against the users' task rules; its configuration holds taskId. */
	public static final String TASK_RULE_ANALYSIS = "task-rule-analysis";
	/** Handler type of a task's expiry timer; its configuration holds taskId, operationNumber and config (and separateStorageKey for a no-code process). */
	public static final String EXPIRE_MODEL_TIMER = "expire-model-timer";

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;

	public JobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task) {
		// Created but not stored; the caller hands it to scheduleAsyncJob.
		JobEntity job = processEngineConfiguration.getJobEntityManager().create();
		fillFromTask(job, task, "message", TASK_RULE_ANALYSIS);
		// The configuration holds only the task's id, as JSON.
		job.setJobHandlerConfiguration(SerializationUtils.toJsonString(Collections.singletonMap("taskId", task.getId())));
		return job;
	}

	/**
	 * Stores the job, unless the callback says no, and sends it to the job queue once the command
	 * has committed.
	 */
	public void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback) {
		// A null callback always schedules. A callback that returns false means the job is neither
		// stored nor queued.
		if (callback != null && !callback.isValidate()) {
			return;
		}
		processEngineConfiguration.getJobEntityManager().insert(job);
		// This needs a current command context. The queue gets the job only when that command
		// closes, not when the row is inserted.
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("send the job to the queue") {
			@Override
			public void closed(CommandContext commandContext) {
				JobUtil.sendJobToMQ(job);
			}
		});
	}

	/** The timer that runs the expiry operation on the task at the due date; not yet stored. */
	public TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate) {
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		fillFromTask(timerJob, task, "timer", EXPIRE_MODEL_TIMER);
		timerJob.setDuedate(dueDate);
		// The create date is set here because the timer job is built field by field.
		timerJob.getDynamicObject().set("createDate", WfUtils.now());
		Map<String, Object> cfg = new HashMap<>();
		cfg.put("taskId", task.getId());
		cfg.put("operationNumber", operation.getOperationNumber());
		cfg.put("config", operation.getConfig());
		// The process type is read from the task's row. The separate storage key is added only for
		// types that have one.
		timerJob.setJobHandlerConfiguration(configuration(cfg, task.getDynamicObject().getString("processType")));
		return timerJob;
	}

	// -- process runtime --
	/**
	 * A timer job (not yet stored) that, when due, has the handler of type timingType check the
	 * timing model of the node the execution is at.
	 */
	public TimerJobEntity createTimingModelTimerJob(String timingType, ExecutionEntity execution, Date dueDate) {
		// Filled from the execution rather than a task. The element is the node the execution is
		// at now.
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		timerJob.setJobType("timer");
		timerJob.setJobHandlerType(timingType);
		timerJob.setDuedate(dueDate);
		timerJob.setExecutionId(execution.getId());
		timerJob.setProcessInstanceId(execution.getProcessInstanceId());
		timerJob.setProcessDefinitionId(execution.getProcessDefinitionId());
		timerJob.setElementId(execution.getCurrentActivityId());
		timerJob.setBusinessKey(execution.getBusinessKey());
		timerJob.setEntityNumber(execution.getEntityNumber());
		timerJob.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
		timerJob.getDynamicObject().set("createDate", WfUtils.now());
		// The configuration carries nothing but the storage key, and only when the process type
		// has one.
		timerJob.setJobHandlerConfiguration(configuration(new HashMap<>(), execution.getProcessType()));
		return timerJob;
	}

	/**
	 * Stores the due timer job as an executable job (whose root job is the timer job) and deletes
	 * the timer job; the caller queues the job once the command has committed.
	 */
	public JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob) {
		JobEntity job = processEngineConfiguration.getJobEntityManager().create();
		// Every property is copied by name. This relies on the executable job's type having each
		// property of the timer job's type.
		for (IDataEntityProperty property : timerJob.getDynamicObject().getDynamicObjectType().getProperties()) {
			job.getDynamicObject().set(property.getName(), timerJob.getDynamicObject().get(property.getName()));
		}
		// The id is reset so the job is not stored under the timer job's id. The create date is
		// cleared so the copied one is not kept.
		job.setId(0L);
		job.setCreateDate(null);
		// Later moves (to a timer or dead-letter job) take this id back, so every try of the job
		// shares it.
		job.setRootJobId(timerJob.getId());
		// The insert and the delete run in the caller's command and commit together.
		processEngineConfiguration.getJobEntityManager().insert(job);
		processEngineConfiguration.getTimerJobEntityManager().delete(timerJob);
		return job;
	}

	/**
	 * Stores the failed job as a timer job, due at the job's due date, for its next try; it has the
	 * root job's id, as has every try of the job.
	 */
	public TimerJobEntity moveJobToTimerJob(JobEntity job) {
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		HistoryManager.copy(job.getDynamicObject(), timerJob.getDynamicObject());
		// The timer job takes back the root's id. For example, timer job 100 becomes a job with
		// root 100; if that job fails, timer job 100 is stored again.
		timerJob.setId(job.getRootJobId());
		processEngineConfiguration.getTimerJobEntityManager().insert(timerJob);
		return timerJob;
	}

	/**
	 * Stores the job that failed for good as a dead-letter job with the root job's id, its error,
	 * and the texts of its process and node (the name, subject and bill name of its process
	 * instance, the activity name of its execution).
	 */
	public DeadLetterJobEntity moveJobToDeadLetterJob(JobEntity job, Throwable exception) {
		DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
		HistoryManager.copy(job.getDynamicObject(), deadLetterJob.getDynamicObject());
		DynamicObject row = deadLetterJob.getDynamicObject();
		// Set after the copy, which overwrites all fields.
		deadLetterJob.setId(job.getRootJobId());
		row.set("createDate", WfUtils.now());
		// Other exceptions are wrapped so the error code, type and solution always have a source.
		// The message and stack trace still come from the original exception.
		WFEngineException wfException = exception instanceof WFEngineException ? (WFEngineException) exception
				: new WFEngineException(exception.getMessage(), exception);
		deadLetterJob.setExceptionMessage(exception.getMessage());
		row.set("exceptionStackMsg", WfUtils.getExceptionStacktrace(exception));
		// The error code is left unset when the exception has none.
		if (wfException.getErrorCode() != null) {
			row.set("errorCode", wfException.getErrorCode().getCode());
		}
		row.set("errorType", wfException.getType());
		row.set("solution", wfException.getSolution());
		ExecutionEntityManager executions = processEngineConfiguration.getExecutionEntityManager();
		ExecutionEntity execution = WfUtils.isEmpty(job.getExecutionId()) ? null : executions.findById(job.getExecutionId());
		// The process and node texts are filled only when the job names an execution that still
		// exists.
		if (execution != null) {
			// This relies on the execution's process instance row being present.
			DynamicObject processInstance = executions.findById(execution.getProcessInstanceId()).getDynamicObject();
			for (String text : new String[] { "name", "subject", "entraBillName" }) {
				row.set(text, processInstance.get(text));
			}
			row.set("elementName", execution.getActivityName());
		}
		processEngineConfiguration.getDeadLetterJobEntityManager().insert(deadLetterJob);
		return deadLetterJob;
	}

	/** The configuration, with the key of the separate storage that processes of the type keep their history in (as WfJobHandler reads it). */
	private static String configuration(Map<String, Object> cfg, String processType) {
		SeparateStorageType storage = SeparateStorageType.ofProcessType(processType);
		// For a process type without separate storage, the key is absent from the configuration.
		if (storage != null) {
			cfg.put("separateStorageKey", storage.getKey());
		}
		return SerializationUtils.toJsonString(cfg);
	}

	/**
	 * These are the fields shared by the jobs made from a task. The element is the task's
	 * definition key, and retries start at the engine's configured count. No due date is set here.
	 */
	private void fillFromTask(AbstractJobEntity job, TaskEntity task, String jobType, String handlerType) {
		job.setJobType(jobType);
		job.setJobHandlerType(handlerType);
		job.setExecutionId(task.getExecutionId());
		job.setProcessInstanceId(task.getProcessInstanceId());
		job.setProcessDefinitionId(task.getProcessDefinitionId());
		job.setBusinessKey(task.getBusinessKey());
		job.setEntityNumber(task.getEntityNumber());
		job.setElementId(task.getTaskDefinitionKey());
		job.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
	}
}
