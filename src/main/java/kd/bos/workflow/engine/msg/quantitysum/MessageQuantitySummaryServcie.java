package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * Keeps each user's task-centre counts (entity wf_msgquantitysum) in step with the entities they
 * count: a created entity adds one to its user's count, a deleted one takes one away.
 */
public interface MessageQuantitySummaryServcie {

	/** A participant row counts as a task to handle of its user; an update moves it to the new user. */
	void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLink, ActivitiEventType eventType);

	/** A comment counts as a task handled by its user. */
	void gatherQuantitySummaryInfosFromHiComment(CommentEntity comment, ActivitiEventType eventType);

	/** A task put under a user's rule counts for that rule. */
	void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity relation, ActivitiEventType eventType);

	/** A transfer or delegation counts as handled that way ("transferHandled", "delegateHandled") by its owner. */
	void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity handleLog, ActivitiEventType eventType);

	/** The change of the applied count of the process's starter. */
	List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(HistoricProcessInstanceEntity processInstance, QuantitySummary summary);

	/** Adds each change to its user's stored count. */
	void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);
}
