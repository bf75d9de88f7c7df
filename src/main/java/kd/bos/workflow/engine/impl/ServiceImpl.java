package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * A service that runs its work as commands of the default engine.
 */
public class ServiceImpl {

	/** Taken at each call, so a restarted engine is the one used. */
	protected CommandExecutor getCommandExecutor() {
		// Each service call goes through this executor, so its work runs as an engine command.
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor();
	}
}
