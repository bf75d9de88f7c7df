package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Puts a new task under the task rules of its participants: each rule (wf_taskrule) of a
 * participant for the task's bill entity gets a rule relation, which counts the task in that rule.
 * The job's configuration holds the taskId; a task gone meanwhile has nothing to analyse.
 */
public class TaskRuleAnalysisJobHandler implements JobHandler<JobEntity> {

	@Override
	public String getType() {
		return JobManager.TASK_RULE_ANALYSIS;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// A task that no longer exists ends the job without writing anything.
		TaskEntity task = commandContext.getTaskEntityManager().findById(JSON.parseObject(configuration).getLong("taskId"));
		if (task == null) {
			return;
		}
		RuleTaskRelationEntityManager relations = commandContext.getProcessEngineConfiguration().getRuleTaskRelationEntityManager();
		// Nothing here removes duplicates: a user in two links of the task gets each rule's
		// relation twice.
		for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(task.getId())) {
			QFilter[] filters = { new QFilter("userId", "=", link.getUserId()), new QFilter("entityNumber", "=", task.getEntityNumber()) };
			// One relation is written per matching rule; only the rule id is read.
			for (DynamicObject rule : QueryServiceHelper.query("wf_taskrule", "id", filters)) {
				RuleTaskRelationEntity relation = relations.create();
				relation.getDynamicObject().set("ruleId", rule.getLong("id"));
				relation.getDynamicObject().set("taskId", task.getId());
				relation.getDynamicObject().set("userId", link.getUserId());
				relations.insert(relation);
			}
		}
	}
}
