/*
 * Execution listener that queues an asynchronous process-instance message, carrying the instance
 * id and current event name, through the command context's message service.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 异步发送流程实例事件消息
 */
public class MessageChannelProcessListener implements ExecutionListener {
	private static final long serialVersionUID = 1L;

	private static Log logger = LogFactory.getLog(MessageChannelProcessListener.class);

	@Override
	public void notify(AgentExecution execution) {
		try {
			CommandContext ctx = Context.getCommandContext();
			// Outside a command context nothing is sent.
			if (ctx != null) {
				ctx.getMessageService().sendProcessInstanceAsync(execution.getProcessInstanceId(),
						execution.getEventName());
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so a messaging failure does not interrupt the
			// process execution.
			logger.info("MessageChannelProcessListener is error: " + WfUtils.getExceptionStacktrace(e));
		}
	}

}
