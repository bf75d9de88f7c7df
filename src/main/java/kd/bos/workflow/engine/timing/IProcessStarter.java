package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Starts the process instances of a timer start.
 */
public interface IProcessStarter {

	/**
	 * Runs inside the given command context. The param names the definition and the start
	 * activity.
	 */
	void startProcess(CommandContext commandContext, TimingStartProcessParam param);
}
