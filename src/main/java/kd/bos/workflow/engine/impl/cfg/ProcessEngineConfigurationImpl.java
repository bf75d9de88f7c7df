/*
 * Builds the process engine and is the registry through which commands reach the entity managers,
 * helpers, job handlers and event dispatcher. buildProcessEngine runs init, which creates the
 * parts in a fixed order, most entity managers receiving this configuration, and then wraps the
 * configuration in a ProcessEngine. Job handlers live in one map keyed by handler type, filled by
 * initJobHandlers, initProcessRuntime and initExpireOperations; entity managers are also indexed
 * by entity number, ignoring case. A few parts are instead made lazily by their getters on first
 * call. Getters of parts that init has not yet created return null.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManagerImpl;
import kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler;
import kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultAsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTimingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelTimerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimerStartProcessJobHandler;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;
import kd.bos.workflow.engine.task.center.EntityUpdateListener;

/**
 * Builds the process engine and holds the parts that commands reach through it.
 */
public class ProcessEngineConfigurationImpl {
	/**
	 * Passed to the ProcessEngine made by buildProcessEngine.
	 */
	protected String processEngineName = ProcessEngine.NAME_DEFAULT;
	/**
	 * Made last in init, after every manager, helper and job handler is in place.
	 */
	protected CommandExecutor commandExecutor;
	/**
	 * Made near the start of init, because initEntityListeners registers listeners on it; if it
	 * were still null there, addEventListener would throw a NullPointerException.
	 */
	protected ActivitiEventDispatcher eventDispatcher;
	/**
	 * Like the other eagerly made managers, receives this configuration in its constructor.
	 */
	protected CommentEntityManager commentEntityManager;
	// runtime and history entities, process definitions and their resources
	protected ExecutionEntityManager executionEntityManager;
	/**
	 * Set in init, so null if read before buildProcessEngine has run.
	 */
	protected TaskEntityManager taskEntityManager;
	protected IdentityLinkEntityManager identityLinkEntityManager;
	protected VariableInstanceEntityManager variableInstanceEntityManager;
	protected HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager;
	protected HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager;
	protected HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager;
	protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager;
	protected HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager;
	protected ProcessDefinitionEntityManager processDefinitionEntityManager;
	protected ResourceEntityManager resourceEntityManager;
	/**
	 * Has no state of its own; a single instance serves every caller.
	 */
	protected ListenerNotificationHelper listenerNotificationHelper;
	// jobs and their executor
	protected AsyncExecutor asyncExecutor;
	protected Clock clock;
	/**
	 * The business-event job managers, also made by initJobs.
	 */
	protected EvtJobEntityManager evtJobEntityManager;
	protected EvtTimerJobEntityManager evtTimerJobEntityManager;
	protected EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager;
	protected HistoricJobRecordEntityManager historicJobRecordEntityManager;
	// models, node templates and process templates
	protected ModelEntityManager modelEntityManager;
	protected ProcessCategoryEntityManager processCategoryEntityManager;
	protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager;
	/**
	 * Made in init after initJobs has run.
	 */
	protected NodeTemplateEntityManager nodeTemplateEntityManager;
	protected ProcTemplateEntityManager procTemplateEntityManager;
	protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;
	// bill relation models and circulation relations; every manager by its entity number
	protected BillRelationModelEntityManager billRelationModelEntityManager;
	protected CirculateRelationEntityManager circulateRelationEntityManager;
	/**
	 * The case-insensitive ordering makes lookups ignore case, so "wf_Task" and "WF_TASK" reach
	 * one entry; a later registration under a differently cased number replaces the earlier one. A
	 * null entity number makes the comparator throw a NullPointerException.
	 */
	protected final Map<String, EntityManager<? extends Entity>> entityManagers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	// running queued jobs
	protected JobEntityManager jobEntityManager;
	/**
	 * Null until initJobHandlers creates it; any addJobHandler before then throws a
	 * NullPointerException.
	 */
	protected Map<String, JobHandler<?>> jobHandlers;

	/**
	 * Every call runs init again, creating a fresh set of parts, and returns a new engine over
	 * this same configuration.
	 */
	public ProcessEngine buildProcessEngine() {
		// Must finish before the engine is built, so every getter the engine reaches already
		// returns its part.
		init();
		return new ProcessEngine(processEngineName, this);
	}

	/**
	 * The order of steps matters: the dispatcher must exist before initEntityListeners;
	 * initJobHandlers creates the handler map that initProcessRuntime, called inside it, and the
	 * later initExpireOperations add to; the command executor comes last.
	 */
	protected void init() {
		// Runs first, so the workflow database has been reached before any manager is made.
		initDatabase();
		eventDispatcher = new ActivitiEventDispatcher();
		commentEntityManager = new CommentEntityManagerImpl(this);
		executionEntityManager = new ExecutionEntityManagerImpl(this);
		taskEntityManager = new TaskEntityManagerImpl(this);
		identityLinkEntityManager = new IdentityLinkEntityManagerImpl(this);
		variableInstanceEntityManager = new VariableInstanceEntityManagerImpl(this);
		historicTaskInstanceEntityManager = new HistoricTaskInstanceEntityManagerImpl(this);
		historicActivityInstanceEntityManager = new HistoricActivityInstanceEntityManagerImpl(this);
		historicIdentityLinkEntityManager = new HistoricIdentityLinkEntityManagerImpl(this);
		historicProcessInstanceEntityManager = new HistoricProcessInstanceEntityManagerImpl(this);
		historicVariableInstanceEntityManager = new HistoricVariableInstanceEntityManagerImpl(this);
		processDefinitionEntityManager = new ProcessDefinitionEntityManagerImpl(this);
		resourceEntityManager = new ResourceEntityManagerImpl(this);
		// Made before the job handlers and command executor, so those never find it null.
		listenerNotificationHelper = new ListenerNotificationHelper();
		// Placed before the model managers; sets the async executor, clock, event-job managers and
		// job-record manager.
		initJobs();
		modelEntityManager = new ModelEntityManagerImpl(this);
		processCategoryEntityManager = new ProcessCategoryEntityManagerImpl(this);
		dynamicConfigSchemeEntityManager = new DynamicConfigSchemeEntityManagerImpl(this);
		nodeTemplateEntityManager = new NodeTemplateEntityManagerImpl(this);
		procTemplateEntityManager = new ProcTemplateEntityManagerImpl(this);
		procTemplateCategoryEntityManager = new ProcTemplateCategoryEntityManagerImpl(this);
		billRelationModelEntityManager = new BillRelationModelEntityManagerImpl(this);
		circulateRelationEntityManager = new CirculateRelationEntityManagerImpl(this);
		// Also runs initProcessRuntime, so the process-runtime handlers and helpers exist after
		// this line.
		initJobHandlers();
		initEntityListeners();
		// Must follow initJobHandlers, since it adds a handler to the map that call creates.
		initExpireOperations();
		// Last, after every other part is set.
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

	public ExecutionEntityManager getExecutionEntityManager() {
		return executionEntityManager;
	}

	public TaskEntityManager getTaskEntityManager() {
		return taskEntityManager;
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return identityLinkEntityManager;
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return variableInstanceEntityManager;
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return historicTaskInstanceEntityManager;
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return historicActivityInstanceEntityManager;
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return historicIdentityLinkEntityManager;
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return historicProcessInstanceEntityManager;
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return historicVariableInstanceEntityManager;
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processDefinitionEntityManager;
	}

	public ResourceEntityManager getResourceEntityManager() {
		return resourceEntityManager;
	}

	public ListenerNotificationHelper getListenerNotificationHelper() {
		return listenerNotificationHelper;
	}

	// -- jobs and their executor --
	protected void initJobs() {
		// Its retry count is read by getAsyncExecutorNumberOfRetries.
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

	/**
	 * Delegates to the executor, so it throws a NullPointerException if called before initJobs.
	 */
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

	public ModelEntityManager getModelEntityManager() {
		return modelEntityManager;
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processCategoryEntityManager;
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return dynamicConfigSchemeEntityManager;
	}

	public NodeTemplateEntityManager getNodeTemplateEntityManager() {
		return nodeTemplateEntityManager;
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return procTemplateEntityManager;
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return procTemplateCategoryEntityManager;
	}

	// -- withdraw --
	protected HiUserActInstEntityManager hiUserActInstEntityManager;

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		// Made on the first call rather than in init; later calls return the same instance.
		if (hiUserActInstEntityManager == null) {
			hiUserActInstEntityManager = new HiUserActInstEntityManagerImpl(this);
		}
		return hiUserActInstEntityManager;
	}

	public BillRelationModelEntityManager getBillRelationModelEntityManager() {
		return billRelationModelEntityManager;
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return circulateRelationEntityManager;
	}

	/** Called by each entity manager as it is made. */
	public void addEntityManager(String entityNumber, EntityManager<? extends Entity> entityManager) {
		// Keyed case-insensitively, so a second manager whose number differs only in case replaces
		// the first.
		entityManagers.put(entityNumber, entityManager);
	}

	/** The manager of the entity with that number, or null. */
	public EntityManager<? extends Entity> getEntityManager(String entityNumber) {
		// Matching ignores case; an unregistered number gives null.
		return entityManagers.get(entityNumber);
	}

	// -- running queued jobs --
	/** The handlers of the job types this engine runs, by handler type. */
	protected void initJobHandlers() {
		// Made here, ahead of the handler map, alongside the handlers that run queued jobs.
		jobEntityManager = new JobEntityManagerImpl(this);
		// The map must exist before any handler is added, including the ones added by
		// initProcessRuntime and initExpireOperations.
		jobHandlers = new HashMap<>();
		addJobHandler(new EventSendMsgJobHandler());
		addJobHandler(new ExecuteOperationJobHandler());
		addJobHandler(new EventExecuteRPAJobHandler());
		addJobHandler(new TaskRuleAnalysisJobHandler());
		// Adds the process-start, async-timing and timer-start handlers to the map just created.
		initProcessRuntime();
	}

	/** Registers the handler under its type, in place of one registered before. */
	public void addJobHandler(JobHandler<?> jobHandler) {
		// A later handler with the same type replaces the earlier one, so among the handlers init
		// adds, the ones from initExpireOperations come last and would win.
		jobHandlers.put(jobHandler.getType(), jobHandler);
	}

	public Map<String, JobHandler<?>> getJobHandlers() {
		return jobHandlers;
	}

	public JobEntityManager getJobEntityManager() {
		return jobEntityManager;
	}

	// -- finished processes: clean-up and compaction --
	protected DeploymentManager deploymentManager;
	protected HistoricProcCompactEntityManager historicProcCompactEntityManager;
	protected HistoricCompactRelaEntityManager historicCompactRelaEntityManager;
	protected FailedJobEntityManager failedJobEntityManager;

	/**
	 * Synchronized, so concurrent first calls still make only one instance; later calls return it.
	 */
	public synchronized DeploymentManager getDeploymentManager() {
		if (deploymentManager == null) {
			deploymentManager = new DeploymentManager();
		}
		return deploymentManager;
	}

	/**
	 * Same synchronized lazy creation as getDeploymentManager.
	 */
	public synchronized HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		if (historicProcCompactEntityManager == null) {
			historicProcCompactEntityManager = new HistoricProcCompactEntityManagerImpl(this);
		}
		return historicProcCompactEntityManager;
	}

	public synchronized HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		if (historicCompactRelaEntityManager == null) {
			historicCompactRelaEntityManager = new HistoricCompactRelaEntityManagerImpl(this);
		}
		return historicCompactRelaEntityManager;
	}

	public synchronized FailedJobEntityManager getFailedJobEntityManager() {
		if (failedJobEntityManager == null) {
			// Made without this configuration, unlike the other managers.
			failedJobEntityManager = new FailedJobEntityManagerImpl();
		}
		return failedJobEntityManager;
	}

	// -- entity listeners: the task centre's counts, detail logs and the jobs of new tasks --
	protected JobManager jobManager;
	protected TimerJobEntityManager timerJobEntityManager;
	protected DeadLetterJobEntityManager deadLetterJobEntityManager;
	protected DetailLogEntityManager detailLogEntityManager;
	protected RuleTaskRelationEntityManager ruleTaskRelationEntityManager;
	protected TaskHandleLogEntityManager taskHandleLogEntityManager;

	/** The listeners of created, updated and deleted entities, and the parts they reach. */
	protected void initEntityListeners() {
		// Made with this configuration; the listeners registered below come after it.
		jobManager = new JobManager(this);
		timerJobEntityManager = new TimerJobEntityManagerImpl(this);
		deadLetterJobEntityManager = new DeadLetterJobEntityManagerImpl(this);
		detailLogEntityManager = new DetailLogEntityManagerImpl(this);
		ruleTaskRelationEntityManager = new RuleTaskRelationEntityManagerImpl(this);
		taskHandleLogEntityManager = new TaskHandleLogEntityManagerImpl(this);
		// Each listener is registered for one event type only: created, updated or deleted
		// entities.
		eventDispatcher.addEventListener(new EntityCreateListener(), ActivitiEventType.ENTITY_CREATED);
		eventDispatcher.addEventListener(new EntityUpdateListener(), ActivitiEventType.ENTITY_UPDATED);
		eventDispatcher.addEventListener(new EntityDeleteListener(), ActivitiEventType.ENTITY_DELETED);
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return timerJobEntityManager;
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return deadLetterJobEntityManager;
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return detailLogEntityManager;
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return ruleTaskRelationEntityManager;
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return taskHandleLogEntityManager;
	}

	// -- process runtime --
	protected HistoryManager historyManager;
	protected MessageService messageService;
	protected ProcessInstanceHelper processInstanceHelper;
	protected TaskHelper taskHelper;

	/** The parts that start processes and move them on, and the handlers of their jobs. */
	protected void initProcessRuntime() {
		// Runs inside initJobHandlers, so these helpers exist before initEntityListeners and the
		// command executor are made.
		historyManager = new HistoryManager();
		messageService = new MessageService();
		processInstanceHelper = new ProcessInstanceHelper();
		taskHelper = new TaskHelper();
		// Each handler is keyed by its own type in the shared map.
		addJobHandler(new StartProcessJobHandler());
		addJobHandler(new AsyncTimingJobHandler());
		addJobHandler(new TimerStartProcessJobHandler());
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public MessageService getMessageService() {
		return messageService;
	}

	public ProcessInstanceHelper getProcessInstanceHelper() {
		return processInstanceHelper;
	}

	public TaskHelper getTaskHelper() {
		return taskHelper;
	}

	// -- overdue-task operations --
	protected ParticipantCalculator participantCalculator;

	/** The handler of tasks' expiry timers, and what the overdue operations reach. */
	protected void initExpireOperations() {
		// Has no state of its own; a single instance serves every caller.
		participantCalculator = new ParticipantCalculator();
		// Added after every other handler in init, so it would replace any earlier handler of the
		// same type.
		addJobHandler(new ExpireModelTimerJobHandler());
	}

	public ParticipantCalculator getParticipantCalculator() {
		return participantCalculator;
	}
}
