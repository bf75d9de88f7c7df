package kd.bos.workflow.engine.impl.cfg;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * Builds the process engine and holds the parts that commands reach through it.
 */
public class ProcessEngineConfigurationImpl {
	protected String processEngineName = ProcessEngine.NAME_DEFAULT;
	protected CommandExecutor commandExecutor;

	public ProcessEngine buildProcessEngine() {
		init();
		return new ProcessEngine(processEngineName, this);
	}

	protected void init() {
		initDatabase();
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
}
