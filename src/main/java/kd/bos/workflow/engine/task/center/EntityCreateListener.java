/*
 * Reacts to entity-creation events from the workflow engine by branching on the concrete entity
 * type. A new task gets a rule-analysis async job plus due-date timer jobs. Identity links,
 * comments, rule-task relations and handle logs feed message quantity summaries, and several
 * entity kinds are passed to the devops data collector. Task job creation reads the current
 * CommandContext, so task events must arrive inside an engine command. insertDueDateTimerJobs
 * turns each time control of the user task's expire model into an absolute date through
 * getDueDate, and inserts a timer job only when that date lies in the future.
 */
package kd.bos.workflow.engine.task.center;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class EntityCreateListener implements ActivitiEventListener {
	
	private Log logger = LogFactory.getLog(this.getClass());

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            ActivitiEventType eventType = activitiEvent.getType();

            // The summary service and the command context are looked up once for all branches; the
            // context may be null here, so each branch that uses it checks first.
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            CommandContext commandContext = Context.getCommandContext();
            if (entity instanceof TaskEntity) {
            	// Task jobs are created before the devops collector sees the task.
            	createTaskJobs((TaskEntity) entity);
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TaskEntity)entity);
            } else if (entity instanceof IdentityLinkEntity) {
            	service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
            } else if (entity instanceof CommentEntity) {
            	service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((CommentEntity)entity);
            	// Detail logs from comments are only recorded when a command is running.
            	if(commandContext != null){
            		commandContext.getDetailLogEntityManager().recordDetailLogFromComment(commandContext, (CommentEntity) entity);
            	}
            } else if (entity instanceof RuleTaskRelationEntity) {
            	service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
            } else if (entity instanceof TaskHandleLogEntity) {
            	service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
            	if(commandContext != null){
            		commandContext.getDetailLogEntityManager().recordDetailLogFromTaskHandleLog(commandContext, (TaskHandleLogEntity) entity);
            	}
            	
             } else if (entity instanceof OperationLogEntity) {
            	 WorkflowDevopsService.create().exceutionDataCollectionFromEntity((OperationLogEntity)entity);
            } else if (entity instanceof ExecutionEntity) {
	           	// Only process-instance executions are collected; child executions fall through
	           	// with no action.
	           	if( ((ExecutionEntity)entity).isProcessInstanceType() )
	           		WorkflowDevopsService.create().exceutionDataCollectionFromEntity((ExecutionEntity)entity);
            } else if (entity instanceof JobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((JobEntity)entity);
            } else if (entity instanceof TimerJobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TimerJobEntity)entity);
            } else if (entity instanceof DeadLetterJobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((DeadLetterJobEntity)entity);
            } else if (entity instanceof EvtJobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtJobEntity)entity);
            } else if (entity instanceof EvtTimerJobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtTimerJobEntity)entity);
            } else if (entity instanceof EvtDeadLetterJobEntity) {
            	WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtDeadLetterJobEntity)entity);
            }
        }
    }
    
    private void createTaskJobs(TaskEntity taskEntity) {
		CommandContext commandContext = Context.getCommandContext();
		// A rule-analysis job is built for every new task, but the callback below decides whether
		// it is actually scheduled.
		final JobEntity job = commandContext.getJobManager().createTaskRuleAnalysisJobHandler(taskEntity);
		commandContext.getJobManager().scheduleAsyncJob(job, new IJobScheduleCallback() {
			/**
			 * 	仅当任务的执行类型为“byHand”时才调度；云之家任务还要求有父任务
			 */
			@Override
			public boolean isValidate() {
				// The comparison ignores case, so "BYHAND" also passes, and a null execution type
				// yields false.
				String et = taskEntity.getExecutionType();
				if( BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory()))
					return "byHand".equalsIgnoreCase(et) && WfUtils.isNotEmpty(taskEntity.getParentTaskId());
				else
					return "byHand".equalsIgnoreCase(et);
			}
		});
		
		// Due-date timer jobs are inserted whether or not the rule-analysis job passed its
		// isValidate check.
		insertDueDateTimerJobs(taskEntity);
	}
    
    /**
     *  设置时效控制定时器作业
     */
    private void insertDueDateTimerJobs(TaskEntity task){
    	// Tasks without a due date get no expiry timers at all.
    	if( task.getDueDate() != null ) {
    		CommandContext commandContext = Context.getCommandContext();
    		FlowElement fe = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
    		// Yunzhijia tasks with no parent task get no timers, matching the parent requirement
    		// in isValidate.
    		if ( fe instanceof YunzhijiaTask && WfUtils.isEmpty(task.getParentTaskId()) )
				return;
        	if( fe instanceof UserTask ) {
        		UserTask userTask = (UserTask)fe;
        		ExpireModel expireModel = userTask.getExpireModel();
        		// The expire model must exist, be switched on, and hold at least one time control.
        		if( expireModel != null && expireModel.isExpirebtn() && expireModel.getTimeControls() != null && !expireModel.getTimeControls().isEmpty() ) {
        			
        			// The first 10 characters of this format are the yyyy-MM-dd part, which the
        			// day-boundary snapping below relies on.
        			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// 如果属于表达式复杂型,就取表达式中的时间
        			String expressionType = expireModel.getExpressionType();
        			
        			JobManager jobMgr = commandContext.getJobManager();
        			TimerJobEntityManager timerJobMgr = commandContext.getTimerJobEntityManager();
        		 	
        		 	for(TimeControl t : expireModel.getTimeControls() ){
        		 		// Each time control starts again from the task's own due date, so shifts
        		 		// from one control never add up across controls.
        		 		Date dueDate = task.getDueDate();
        				// For date-typed expressions the due date is snapped to a day boundary.
        				// For example, a due time of 14:30 becomes 23:59:59 that day for
        				// afterDuration, and 00:00:00 that day for any other control type.
        				if ( "expression".equals(expireModel.getExpireType())
        						&& WfUtils.isNotEmpty(expireModel.getExpireTime())// Complex表达式类型是否为时间
        						&& ExpressionPropUtils.isExpressionDateType(expressionType)) 
        				{
        					try {
								if("afterDuration".equals(t.getControlType())){
									dueDate =df.parse(df.format(task.getDueDate()).substring(0,10)+" 23:59:59");
						        }else {
						        	dueDate =df.parse(df.format(task.getDueDate()).substring(0,10)+" 00:00:00");
						        }
							} catch (ParseException ex) {
								logger.error(WfUtils.getExceptionStacktrace(ex));
								// A parse failure returns from the whole method, so the remaining
								// time controls create no timer jobs.
								return;
							}
        				}
        		 	    dueDate = getDueDate(t, dueDate);
        		 		// A control without an operation, or with no computable date, is skipped,
        		 		// and the loop moves on to the next control.
        		 		if( t.getOperation() == null || dueDate == null ){
        		 			logger.info("opertion is null or dueDate is null");
        		 			continue;
        		 		}
        		 		// Only a date strictly after now creates a timer; a date equal to now or
        		 		// already past is only logged.
        		 		if(dueDate.after(WfUtils.now())){//到期时间是在之后的，才创建定时器作业
        		 			// The job is built by the job manager and persisted through the timer
        		 			// job manager.
        		 			TimerJobEntity timerJob = jobMgr.createExpireModelTimerJob(task, t.getOperation(), dueDate);
        		 			timerJobMgr.insert(timerJob);
        		 		}else{
        		 			logger.info("Expiration date is less than current date.");
        		 		}
        		 	}
        		}
        	}
    	}
    }
    
    /**
     * Shifts baseDate by the control's duration. The unit is days for "day", minutes for "minute",
     * and hours for any other time type. For example, a base of 10:00 with afterDuration 2 hours
     * gives 12:00, and beforeDuration 30 minutes gives 09:30.
     */
    private Date getDueDate(TimeControl t, Date baseDate) {
    	int ttype = Calendar.HOUR; //hour
    	
    	Calendar c = Calendar.getInstance();

    	c.setTime(baseDate);

    	String controlType = t.getControlType();
    	String timeType = t.getTimeType();
    	if("day".equals(timeType)) {
    		ttype = Calendar.DAY_OF_YEAR;
    	} else if("minute".equals(timeType)) {
    		ttype = Calendar.MINUTE;
    	}
    	// An unrecognised control type skips both shifts, so the calendar's unchanged time, equal
    	// to baseDate, is returned.
    	switch(controlType) {
    	case "beforeDuration":
    		c.add(ttype,0-t.getDuration());
    		break;
    	case "onDuration":
    		return baseDate;
    	case "afterDuration":
    		c.add(ttype,t.getDuration());
    		break;
    	}
    	return c.getTime();
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }

}
