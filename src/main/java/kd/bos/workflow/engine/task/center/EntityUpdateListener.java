/*
 * Reacts to entity-update events. An identity link with recorded attribute changes is passed to
 * the message quantity summary service. For a historic task instance of a no-code flow, each
 * detail log of that task gets its handle state and execution type copied from the task and is
 * saved again.
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class EntityUpdateListener implements ActivitiEventListener{

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            ActivitiEventType eventType = activitiEvent.getType();
            
            if (entity instanceof IdentityLinkEntity) {
            	IdentityLinkEntity identityLinkEntity = (IdentityLinkEntity) entity;
                Map<String, AttributeModifyRecord>  records = identityLinkEntity.getAttributesModifyRecords();
                // An update that changed no tracked attributes causes no summary work; records
                // must be non-null here.
                if(records.isEmpty())
                	return;
                MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            	service.gatherQuantitySummaryInfosFromIdentityLink(identityLinkEntity, eventType);
            } else if (entity instanceof HistoricTaskInstanceEntity) {
            	//更新个性化明细日志表
            	CommandContext commandContext = Context.getCommandContext();
        		// Without a running command there is no detail log manager, so detail logs stay as
        		// they were.
        		if(commandContext != null){
            		HistoricTaskInstanceEntity historicTaskInstance = (HistoricTaskInstanceEntity) entity;
        			// The process type is compared with the NoCodeFlow enum name, ignoring case;
        			// other process types leave their detail logs untouched.
        			if(ModelType.NoCodeFlow.name().equalsIgnoreCase(historicTaskInstance.getProcessType())){
        				List<DetailLogEntity> detailLogs = commandContext.getDetailLogEntityManager().findDetailLogsByTaskId(historicTaskInstance.getId());
        				// Each matching log is updated on its own; an empty result list means no
        				// updates.
        				detailLogs.forEach(detailLog ->{
        					detailLog.setHandleState(historicTaskInstance.getHandleState());
        					detailLog.setExecutionType(historicTaskInstance.getExecutionType());
	            			commandContext.getDetailLogEntityManager().update(detailLog);	            			
        				});
            		}
        		}
             } 
		}
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

}
