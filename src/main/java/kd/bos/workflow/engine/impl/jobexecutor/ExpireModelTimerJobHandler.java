/*
 * Runs a task's expiry timer job. The job's JSON configuration names an operation, the task and a
 * nested settings string. The operation is looked up in a table built once from three operation
 * instances, and it runs with a context made from the task id and the job's process instance,
 * definition and element.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireAutoAuditOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpirePluginOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireSendMessageOperation;
import kd.bos.workflow.engine.task.center.operation.expire.IExpireOperation;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Runs a task's expiry timer when it falls due: the overdue operation whose getOperationMeta value
 * the timer names (JobManager.createExpireModelTimerJob) runs on the task, with the time control's
 * config as its settings.
 */
public class ExpireModelTimerJobHandler implements JobHandler<JobEntity> {

	/**
	 * Built once when the class loads and shared by every job, so the same operation instance
	 * serves all tasks. If two operations gave the same value, the later one in the array would
	 * replace the earlier.
	 */
	private static final Map<String, IExpireOperation> OPERATIONS = new HashMap<>();

	static {
		for (IExpireOperation operation : new IExpireOperation[] { new ExpirePluginOperation(), new ExpireAutoAuditOperation(),
				new ExpireSendMessageOperation() }) {
			// The meta's value must be a String, or the cast throws ClassCastException.
			OPERATIONS.put((String) operation.getOperationMeta().get("value"), operation);
		}
	}

	@Override
	public String getType() {
		return JobManager.EXPIRE_MODEL_TIMER;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// The configuration carries the keys operationNumber, taskId and config.
		JSONObject cfg = JSON.parseObject(configuration);
		IExpireOperation operation = OPERATIONS.get(cfg.getString("operationNumber"));
		// An unknown or missing operation number throws WFEngineException, which fails the job
		// instead of skipping it silently.
		if (operation == null) {
			throw new WFEngineException(String.format("no expiry operation [%s]", cfg.getString("operationNumber")));
		}
		// config is a JSON string nested inside the configuration; when WfUtils.isEmpty holds for
		// it, the operation gets null settings instead of a parsed object.
		String config = cfg.getString("config");
		operation.execute(new OperationContext(cfg.getLong("taskId"), job.getProcessInstanceId(), job.getProcessDefinitionId(), job.getElementId()),
				WfUtils.isEmpty(config) ? null : JSON.parseObject(config));
	}
}
