package kd.bos.workflow.engine.impl.cfg;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;

/**
 * Builds the process engine and holds the parts that commands reach through it.
 */
public class ProcessEngineConfigurationImpl {
	protected String processEngineName = ProcessEngine.NAME_DEFAULT;
	protected CommandExecutor commandExecutor;
	protected ActivitiEventDispatcher eventDispatcher;
	protected CommentEntityManager commentEntityManager;

	public ProcessEngine buildProcessEngine() {
		init();
		return new ProcessEngine(processEngineName, this);
	}

	protected void init() {
		initDatabase();
		eventDispatcher = new ActivitiEventDispatcher();
		commentEntityManager = new CommentEntityManagerImpl(this);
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
}
