/*
 * Holds what one command shares while it runs, and drives its close. CommandExecutor creates a
 * context for each command that cannot join an open one and puts it on Context. After the command
 * returns, CommandExecutor calls closing before the transaction closes and closed after it; after
 * a rollback it calls closeFailure instead. Commands that may reuse a context run in it while
 * isClosed is false, so the attributes, trace logs and close listeners kept here are shared by all
 * of them. The entity-manager getters keep no state of their own; each asks the engine
 * configuration again on every call.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.log.LogContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.MessageService;

/**
 * The state of one running command: its engine configuration, the listeners to call as it closes
 * and values its parts share.
 */
public class CommandContext {
	protected final Command<?> command;
	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Listeners are called in the order they were added; nothing here removes a listener or checks
	 * for duplicates, so one added twice is called twice at each moment.
	 */
	protected final List<CommandContextCloseListener> closeListeners = new ArrayList<>();
	/**
	 * Keys are free-form. A second addAttribute with the same key replaces the value, and a key
	 * never added reads as null.
	 */
	protected final Map<String, Object> attributes = new HashMap<>();
	/**
	 * Set only by closeFailure, so it is null while the command runs and after a successful close.
	 */
	protected Throwable exception;
	/**
	 * Becomes true in closed and closeFailure. Once it is true, CommandExecutor reads it through
	 * isClosed and opens a new context for a later command instead of joining this one.
	 */
	protected boolean closed;

	/**
	 * Both values stay fixed for the context's life; CommandExecutor passes the command that
	 * opened the context, not the later commands that join it.
	 */
	public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.command = command;
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public Command<?> getCommand() {
		return command;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return processEngineConfiguration.getEventDispatcher();
	}

	public CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getCommentEntityManager();
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getExecutionEntityManager();
	}

	public TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getTaskEntityManager();
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getIdentityLinkEntityManager();
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getVariableInstanceEntityManager();
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getProcessDefinitionEntityManager();
	}

	public ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getResourceEntityManager();
	}

	// -- jobs --
	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return processEngineConfiguration.getEvtTimerJobEntityManager();
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return processEngineConfiguration.getHistoricJobRecordEntityManager();
	}

	public ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getModelEntityManager();
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getProcessCategoryEntityManager();
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
	}

	public NodeTemplateEntityManager getNodeTemplateEntityManager() {
		return processEngineConfiguration.getNodeTemplateEntityManager();
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return processEngineConfiguration.getProcTemplateEntityManager();
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return processEngineConfiguration.getProcTemplateCategoryEntityManager();
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getHiUserActInstEntityManager();
	}

	public void addCloseListener(CommandContextCloseListener listener) {
		closeListeners.add(listener);
	}

	/**
	 * Returns the list itself, not a copy, so a listener added through it is called like one given
	 * to addCloseListener, even while a close is under way.
	 */
	public List<CommandContextCloseListener> getCloseListeners() {
		return closeListeners;
	}

	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Throwable getException() {
		return exception;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Before the transaction commits. A listener added by another listener is called too. */
	void closing() {
		// Indexes the list and re-reads its size on each turn instead of using a for-each loop. A
		// listener added by another during this pass is then called in the same pass, where an
		// ArrayList iterator would throw ConcurrentModificationException.
		for (int i = 0; i < closeListeners.size(); i++) {
			// A listener that throws stops the loop. Because CommandExecutor calls closing inside
			// its try, the transaction then rolls back and closeFailure runs for every listener.
			closeListeners.get(i).closing(this);
		}
		// The second pass starts only after every closing call has returned. Example: with
		// listeners A and B, where A adds C while closing, the calls are A, B, C closing, then A,
		// B, C afterSessionsFlush; a listener added during this second pass gets
		// afterSessionsFlush but no closing call.
		for (int i = 0; i < closeListeners.size(); i++) {
			closeListeners.get(i).afterSessionsFlush(this);
		}
	}

	/** After the transaction has committed. */
	void closed() {
		// Set before the listeners run, so a command that a listener starts through
		// CommandExecutor does not join this finished context and gets its own context and
		// transaction.
		closed = true;
		// Runs after CommandExecutor has closed the transaction, so a throw here cannot undo it,
		// and the remaining listeners are skipped.
		for (int i = 0; i < closeListeners.size(); i++) {
			closeListeners.get(i).closed(this);
		}
	}

	/** After the command failed and its transaction rolled back. */
	void closeFailure(Throwable t) {
		// Stored before the listeners run so that each can read the cause through getException.
		exception = t;
		closed = true;
		for (int i = 0; i < closeListeners.size(); i++) {
			closeListeners.get(i).closeFailure(this);
		}
	}

	// -- trace logs (RunTimeLog): the open ones, latest first, and the ended ones per scene type --
	protected final LinkedList<LogContext> logContextList = new LinkedList<>();
	/**
	 * LinkedHashMap keeps scene types in the order they were first put; a repeated scene type
	 * replaces its log but keeps its place.
	 */
	protected final Map<String, LogContext> logContextMap = new LinkedHashMap<>();

	/** Opens a trace log: it becomes the latest. */
	public void setLogContext(LogContext logContext) {
		// push adds at the head of the LinkedList, so the latest log comes first: with logs A then
		// B opened, getLogContext returns B.
		logContextList.push(logContext);
	}

	/** The latest open trace log, or null. */
	public LogContext getLogContext() {
		// peek returns the head without removing it, and null on an empty list.
		return logContextList.peek();
	}

	public LinkedList<LogContext> getLogContextList() {
		return logContextList;
	}

	public Map<String, LogContext> getLogContextMap() {
		return logContextMap;
	}

	public void setLogContextMap(String sceneType, LogContext logContext) {
		logContextMap.put(sceneType, logContext);
	}

	// -- finished processes: clean-up and compaction --
	public DeploymentManager getDeploymentManager() {
		return processEngineConfiguration.getDeploymentManager();
	}

	public HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return processEngineConfiguration.getHistoricProcCompactEntityManager();
	}

	public HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return processEngineConfiguration.getHistoricCompactRelaEntityManager();
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getFailedJobEntityManager();
	}

	/** The manager of the entity with that number, or null. */
	@SuppressWarnings("rawtypes")
	public AbstractEntityManager getEntityManagerByEntityNumber(String entityNumber) {
		// The cast throws ClassCastException when the configuration returns a manager that is not
		// an AbstractEntityManager; a null result passes through the cast.
		return (AbstractEntityManager) processEngineConfiguration.getEntityManager(entityNumber);
	}

	// -- entity listeners --
	public JobManager getJobManager() {
		return processEngineConfiguration.getJobManager();
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getTimerJobEntityManager();
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return processEngineConfiguration.getDetailLogEntityManager();
	}

	// -- process runtime --
	public JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getJobEntityManager();
	}

	public HistoryManager getHistoryManager() {
		return processEngineConfiguration.getHistoryManager();
	}

	public MessageService getMessageService() {
		return processEngineConfiguration.getMessageService();
	}
}
