/*
 * Runs a timing node for an execution. The processor supplies the node's timing model, and the
 * model's type picks the path. Delay nodes and timing nodes without a condition run at once.
 * Timing nodes with a condition run only when the condition holds; otherwise one timer job is
 * scheduled for the node. Event nodes run directly. Due dates are the current time plus the
 * model's duration in its calendar unit.
 */
package kd.bos.workflow.engine.timing;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTimingJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class TimingModelUtil{

	private static final Log log = LogFactory.getLog(TimingModelUtil.class);
	
	/**
	 * 1.验证 条件
	 * 2.按类型分别执行
	 */
	public static void execute(ITimingProcessor processor,
			CommandContext commandContext,ExecutionEntity execution,String elementId) {
		TimingModel model = processor.getTimingModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), elementId);
		if (model == null) {
			log.error("TimingModel is null, execute failed!");
			return;
		}
		String type = model.getType();
		// A type other than delay, timing or event matches no case, so nothing runs and nothing is
		// logged.
		switch (type) {
		case "delay":
		case "timing":
			executeByTime(processor, commandContext, execution,model);
			
			break;
		case "event":
			executeByEvent(processor, commandContext, execution,model);
			break;
		}
	}

	private static void executeByTime(ITimingProcessor processor, CommandContext commandContext, ExecutionEntity execution,TimingModel model) {
		// Both delay and timing arrive here from execute, so the type is checked again to let
		// delay skip the condition.
		if (model.getCondition() == null || "delay".equals(model.getType())) { //延迟模式 满足时间即可，相当于条件为默认通过!!
			log.info("no condition, begin execute...");
			processor.execute(model,execution);
			return;
		}
		// The key ties the condition check to the current activity and the timingWait rule type.
		String key = ConditionUtil.getConInstKey(execution.getCurrentActivityId(), ConditionalRuleType.timingWait.name());
		boolean result = ConditionUtil.hasTrueCondition(model.getCondition(), execution,key);
		if (result) { 
			log.info("condition is true, begin execute...");
			processor.execute(model,execution);
		} else {
            log.info("continue waiting...");
			// When the condition is false, the processor is not run; instead a timer job is
			// scheduled, due after the model's duration.
			asyncExecuteByTime(model,processor.getType(),commandContext, execution);
		}
	}
	
	private static void executeByEvent(ITimingProcessor processor, CommandContext commandContext, ExecutionEntity execution,TimingModel model) {
		log.info("execute by event...");
		processor.execute(model,execution);
	}
	
	public static void asyncExecuteByTime(TimingModel model,String timingType,CommandContext commandContext, ExecutionEntity execution) {
		//已存在异步任务
		QFilter filters[] = {
	            new QFilter("jobHandlerType", "=", AsyncTimingJobHandler.TYPE),
	            new QFilter("executionId", "=", execution.getId()),
	            new QFilter("elementId", "=", execution.getCurrentActivityId())
	        };
        // Jobs are matched on handler type, execution and current activity, so repeated false
        // checks on the same node do not add a second pending job.
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findByQueryFilters(filters);
		if (timerJobs == null || timerJobs.isEmpty()) {
			// The due date counts from now, not from when the node was entered. For example,
			// duration "2" with Calendar.HOUR gives now plus two hours.
			Date dueDate = getExpiredTime(model.getDuration(),model.getCalendarUnit());
			TimerJobEntity timerJob = commandContext.getJobManager().createTimingModelTimerJob(timingType, execution,dueDate);
			commandContext.getTimerJobEntityManager().insert(timerJob);
			log.info(String.format("timejobid:%s",timerJob.getId()));
		} else {
			log.info(String.format("exist timer job[%s]", timerJobs != null ? timerJobs.get(0).getId() : ""));
		}
	}
	
	/**
	 * 根据时长获取过期时间
	 */
	public static Date getExpiredTime(String duration,int calendarUnit) {
		int result = 0;
		// Only plain digit strings are accepted, so "007" gives 7. Values like "-1", "1.5" or "2h"
		// log an error and leave result at 0, which makes the due date the current time.
		if (duration.matches("^\\d+$")) {
			result = Integer.parseInt(duration);
		}else {
			log.error(String.format("the duration: %s is not a valid number!", duration));
		}
		
		Calendar calendar = Calendar.getInstance();
		// The base time comes from WfUtils.now(), not from the Calendar's own creation time.
		calendar.setTime(WfUtils.now());
		calendar.add(calendarUnit, result);
		return calendar.getTime();
	}
	public static Date getExpiredTime(TimingModel model) {
		return getExpiredTime(model.getDuration(),model.getCalendarUnit());
	}
}
