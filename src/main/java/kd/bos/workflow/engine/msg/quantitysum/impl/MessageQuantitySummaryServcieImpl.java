/*
 * Turns entity events into changes of one on a user's counts and applies each change at once. An
 * identity link's update instead moves one toHandle from the old user to the new user. Every
 * gather method except gatherQuantitySummaryOfApplyed funnels into updateQuantitySummary, which
 * tries an increment in place by SQL and inserts a row only when none matched.
 * gatherQuantitySummaryOfApplyed only builds its change and leaves applying it to the caller.
 */
package kd.bos.workflow.engine.msg.quantitysum.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * Stores the counts in wf_msgquantitysum, one row a user, type and rule, in the running
 * transaction.
 */
public class MessageQuantitySummaryServcieImpl implements MessageQuantitySummaryServcie {
	public static final String ENTITY = "wf_msgquantitysum";

	/**
	 * Any event type other than ENTITY_DELETED, created or otherwise, counts as PLUS.
	 */
	private static QuantitySummary of(ActivitiEventType eventType) {
		return eventType == ActivitiEventType.ENTITY_DELETED ? QuantitySummary.MINUS : QuantitySummary.PLUS;
	}

	private void update(Long userId, String type, Long ruleId, ActivitiEventType eventType) {
		updateQuantitySummary(Collections.singletonList(new QuantitySummaryInfo(userId, type, ruleId, of(eventType).getQuantity())));
	}

	@Override
	public void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLink, ActivitiEventType eventType) {
		if (eventType != ActivitiEventType.ENTITY_UPDATED) {
			update(identityLink.getUserId(), "toHandle", null, eventType);
			return;
		}
		// The modify records are cleared right after the userId record is read, whether or not it
		// exists, so a later update event of the same link does not move the count again. An
		// update that did not touch userId changes nothing.
		AttributeModifyRecord record = identityLink.getAttributesModifyRecords().get("userId");
		identityLink.clearAttributesModifyRecords();
		if (record != null) {
			List<QuantitySummaryInfo> infos = new ArrayList<>();
			// A link reassigned from user 10 to user 20 gives 10 a change of -1 and 20 a change of
			// +1, applied in that order.
			infos.add(new QuantitySummaryInfo((Long) record.getOldValue(), "toHandle", null, QuantitySummary.MINUS.getQuantity()));
			infos.add(new QuantitySummaryInfo((Long) record.getNewValue(), "toHandle", null, QuantitySummary.PLUS.getQuantity()));
			updateQuantitySummary(infos);
		}
	}

	@Override
	public void gatherQuantitySummaryInfosFromHiComment(CommentEntity comment, ActivitiEventType eventType) {
		update(comment.getDynamicObject().getLong("userId"), "handled", null, eventType);
	}

	@Override
	public void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity relation, ActivitiEventType eventType) {
		update(relation.getUserId(), "rule", relation.getRuleId(), eventType);
	}

	@Override
	public void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity handleLog, ActivitiEventType eventType) {
		if (WfUtils.isNotEmpty(handleLog.getType())) {
			// Handled is appended to the log's type, so transfer becomes transferHandled. A log
			// with an empty type changes no count.
			update(handleLog.getOwnerId(), handleLog.getType() + "Handled", null, eventType);
		}
	}

	@Override
	public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(HistoricProcessInstanceEntity processInstance, QuantitySummary summary) {
		return Collections.singletonList(new QuantitySummaryInfo(processInstance.getStartUserId(), "applyed", null, summary.getQuantity()));
	}

	/** A user's first change of a count makes its row. Changes without a user are left out. */
	@Override
	public void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
		for (QuantitySummaryInfo info : quantitySummaryInfos) {
			if (WfUtils.isEmpty(info.getUserId())) {
				continue;
			}
			// Adds the signed quantity to the matching row, where ruleId is 0 for counts that are
			// not rule counts. An update count of 0 means no row exists yet for this user, type
			// and rule.
			int updated = DB.update(DBRoute.workflow,
					"UPDATE t_wf_msgquantitysum SET FQUANTITY = FQUANTITY + ? WHERE FUSERID = ? AND FTYPE = ? AND FRULEID = ?",
					new Object[] { info.getQuantity(), info.getUserId(), info.getType(), info.getRuleId() });
			if (updated == 0) {
				DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
				row.set("userId", info.getUserId());
				row.set("type", info.getType());
				row.set("ruleId", info.getRuleId());
				// A new row starts at the change itself, so a first MINUS stores -1.
				row.set("quantity", info.getQuantity());
				SaveServiceHelper.save(new DynamicObject[] { row });
			}
		}
	}
}
