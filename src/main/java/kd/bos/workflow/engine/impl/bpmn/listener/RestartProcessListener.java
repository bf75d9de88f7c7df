/*
 * Execution listener that triggers the process again after a rejection. It rebuilds the start
 * variables saved in "restartVariables", adds the definition and scheme ids, and runs
 * TryTriggerProcessCmd for the execution's business object. Any jobs produced are inserted in the
 * current command context and published to the message queue only after that context closes.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 驳回重新寻址监听
 */
public class RestartProcessListener implements ExecutionListener {
	private static final long serialVersionUID = 2480709956801930763L;

	private Log logger = LogFactory.getLog(RestartProcessListener.class);

	@Override
	public void notify(AgentExecution execution) {
		Map<String, Object> variables = new HashMap<>(16);
		String jsonVar = (String) execution.getVariable("restartVariables");
		// Without saved variables the listener does nothing.
		if (WfUtils.isEmpty(jsonVar)) {
			logger.info("驳回重新寻址没有获取到变量表信息");
			return;
		}
		variables = (Map<String, Object>) SerializationUtils.fromJsonString(jsonVar, Map.class);
		// A missing variable becomes the string "null" here, and Long.valueOf then throws
		// NumberFormatException.
		Long procdefId = Long.valueOf(String.valueOf(execution.getVariable("wfProcessDefineId")));
		Long schemeId = Long.valueOf(String.valueOf(execution.getVariable("wfSchemeId")));
		String operation = (String) execution.getVariable("wfOperation");
		// The definition id is stored as a string, and the scheme id as a Long.
		variables.put("procdefid", procdefId.toString());
		variables.put("wfSchemeId", schemeId);
		DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
		DynamicObject[] objs = {obj};
		logger.info(String.format("驳回重新寻址的流程id、方案id、业务主键、实体编码为：%1$s，%2$s，%3$s，%4$s", procdefId, schemeId,
				execution.getBusinessKey(), execution.getEntityNumber()));
		CommandContext commandContext = Context.getCommandContext();
		List<JobEntity> jobs = new TryTriggerProcessCmd(objs, operation, variables).execute(commandContext);
		if (jobs != null && !jobs.isEmpty()) {
			logger.info("驳回重新寻址创建job成功");
			for (JobEntity job : jobs) {
				commandContext.getJobEntityManager().insert(job);
			}
			// 添加监听
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("RestartProcessListener") {
				@Override
				public void closed(CommandContext commandContext) {
					logger.info("驳回重新寻址重新启动流程发送消息");
					JobUtil.sendJobToMQ(jobs);
				}
			});
		}
	}
}
