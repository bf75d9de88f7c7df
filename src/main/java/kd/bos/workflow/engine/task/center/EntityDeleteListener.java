/*
 * Reacts to entity-deletion events. Identity links, comments, rule-task relations and task handle
 * logs go to the message quantity summary service together with the event type. A deleted historic
 * process instance has its applied-summary entries computed with MINUS and written back
 * immediately. Other entities, and events that are not entity events, are ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;

public class EntityDeleteListener implements ActivitiEventListener{

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            ActivitiEventType eventType = activitiEvent.getType();
            
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            if (entity instanceof IdentityLinkEntity) {
            	service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
            } else if (entity instanceof CommentEntity) {
            	service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
            } else if (entity instanceof RuleTaskRelationEntity) {
            	service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
            } else if (entity instanceof TaskHandleLogEntity) {
            	service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
            	
            } else if (entity instanceof HistoricProcessInstanceEntity) {
            	// Unlike the other branches, this one both gathers and applies the summary update
            	// itself. It passes MINUS so that the counts tied to the removed process instance
            	// are reduced.
            	List<QuantitySummaryInfo> quantitySummaryInfos = service.gatherQuantitySummaryOfApplyed(
						(HistoricProcessInstanceEntity) entity, QuantitySummary.MINUS);
				service.updateQuantitySummary(quantitySummaryInfos);
            }
		}
	}
	
	@Override
	public boolean isFailOnException() {
		return false;
	}

}
