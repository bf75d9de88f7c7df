/*
 * Runs after the command context closes. For each log the command gathered, it makes a new
 * instance of the log's parse class, renders the text, and either saves one wf_runtimelog row or
 * writes the text at info level. A failure in one log is logged and the loop goes on with the
 * rest.
 */
package kd.bos.workflow.engine.impl.log.listener;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.LogContext;

/**
 * Once the command has committed, renders each ended trace log of the command with its parse class
 * and stores it (wf_runtimelog), or writes it to the server log when its class type does not
 * store. Each log is written once.
 */
public class ExecuteLogCreateListener extends DefaultCommandContextCloseListener {

	public ExecuteLogCreateListener(String name) {
		super(name);
	}

	@Override
	public void closed(CommandContext commandContext) {
		Map<String, LogContext> logContexts = commandContext.getLogContextMap();
		for (LogContext logContext : logContexts.values()) {
			try {
				// Class.newInstance needs a public no-argument constructor; a null parse class or
				// an exception from parseLog lands in the catch below.
				String content = logContext.getParseLog().newInstance().parseLog(logContext);
				if (logContext.isInsertDB()) {
					save(logContext, content);
				} else {
					log.info(content);
				}
			} catch (Exception e) {
				log.error("create runtime log failed: " + WfUtils.getExceptionStacktrace(e));
			}
		}
		// Clearing happens after the loop, failures included, so a failed log is not tried again.
		logContexts.clear();
	}

	private void save(LogContext logContext, String content) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_runtimelog");
		row.set("sceneType", logContext.getSceneType().getType());
		row.set("businessKey", logContext.getBusinessKey());
		row.set("entityNumber", logContext.getEntityNum());
		row.set("billNo", logContext.getBillNo());
		row.set("processDefinitionId", logContext.getProcessDefinitionId());
		row.set("processInstanceId", logContext.getProcessInstanceId());
		row.set("taskId", logContext.getTaskId());
		row.set("activityId", logContext.getActivityId());
		row.set("activityName", logContext.getActivityName());
		row.set("name", logContext.getName());
		row.set("subProcess", logContext.isSubProcess());
		row.set("processType", logContext.getProcessType());
		row.set("content", content);
		// The row's date is when the log started, not when it is saved.
		row.set("createDate", logContext.getStartParseTime());
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
