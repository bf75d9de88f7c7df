package kd.bos.workflow.engine.impl.cfg;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManagerImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultAsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * Builds the process engine and holds the parts that commands reach through it.
 */
public class ProcessEngineConfigurationImpl {
	protected String processEngineName = ProcessEngine.NAME_DEFAULT;
	protected CommandExecutor commandExecutor;
	protected ActivitiEventDispatcher eventDispatcher;
	protected CommentEntityManager commentEntityManager;
	// jobs and their executor
	protected AsyncExecutor asyncExecutor;
	protected Clock clock;
	protected EvtJobEntityManager evtJobEntityManager;
	protected EvtTimerJobEntityManager evtTimerJobEntityManager;
	protected EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager;
	protected HistoricJobRecordEntityManager historicJobRecordEntityManager;

	public ProcessEngine buildProcessEngine() {
		init();
		return new ProcessEngine(processEngineName, this);
	}

	protected void init() {
		initDatabase();
		eventDispatcher = new ActivitiEventDispatcher();
		commentEntityManager = new CommentEntityManagerImpl(this);
		initJobs();
		commandExecutor = new CommandExecutor(this);
	}

	/** Opens the workflow database once, so its tables are there before the first command. */
	protected void initDatabase() {
		DB.exitsTable(DBRoute.workflow, "t_wf_task");
	}

	public String getProcessEngineName() {
		return processEngineName;
	}

	public CommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public CommentEntityManager getCommentEntityManager() {
		return commentEntityManager;
	}

	// -- jobs and their executor --
	protected void initJobs() {
		asyncExecutor = new DefaultAsyncExecutor();
		clock = new Clock();
		evtJobEntityManager = new EvtJobEntityManagerImpl(this);
		evtTimerJobEntityManager = new EvtTimerJobEntityManagerImpl(this);
		evtDeadLetterJobEntityManager = new EvtDeadLetterJobEntityManagerImpl(this);
		historicJobRecordEntityManager = new HistoricJobRecordEntityManagerImpl(this);
	}

	public AsyncExecutor getAsyncExecutor() {
		return asyncExecutor;
	}

	public int getAsyncExecutorNumberOfRetries() {
		return asyncExecutor.getNumberOfRetries();
	}

	public Clock getClock() {
		return clock;
	}

	public EvtJobEntityManager getEvtJobEntityManager() {
		return evtJobEntityManager;
	}

	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return evtTimerJobEntityManager;
	}

	public EvtDeadLetterJobEntityManager getEvtDeadLetterJobEntityManager() {
		return evtDeadLetterJobEntityManager;
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return historicJobRecordEntityManager;
	}
}
