/*
 * Gives subclasses empty hooks for closing, afterSessionsFlush and closed, and on failure logs
 * that the listener's aim was not carried out.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A close listener that does nothing; subclasses override the moments they need.
 */
public class DefaultCommandContextCloseListener implements CommandContextCloseListener {
	/**
	 * getClass() is the runtime class, so a subclass such as EventDispatchJobsListener logs under
	 * its own name.
	 */
	protected Log log = LogFactory.getLog(getClass());
	protected final String aim;

	public DefaultCommandContextCloseListener(String aim) {
		this.aim = aim;
	}

	@Override
	public void closing(CommandContext commandContext) {
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
	}

	@Override
	public void closed(CommandContext commandContext) {
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.info(aim + " is not done, as the command failed.");
	}
}
