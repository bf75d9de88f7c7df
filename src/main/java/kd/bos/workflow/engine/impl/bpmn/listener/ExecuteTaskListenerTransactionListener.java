/*
 * Defers a task listener's afterHandleTask call until the command context that registered it has
 * closed, then runs it in a separate transaction. The listener, task, event name and parameters
 * are captured at construction. closed opens a requires-new command, sets the event name on the
 * task and its execution, calls the listener, and then restores the execution's previous event
 * name. A listener failure is logged and, when event dispatching is enabled, reported as an
 * asynchronous job-failure event instead of being thrown.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WfTraceType;

/**
 * <pre>
 * 使用事务事件执行的监听器。
 * 在事务提交后(<code>closed</code>)以新事务触发。
 * </pre>
 */
public class ExecuteTaskListenerTransactionListener extends DefaultCommandContextCloseListener {
	protected TaskListener listener;// 监听器
	protected TaskEntity taskEntity;// 节点任务
	protected String eventName;// 事件名称
	/**
	 * Passed unchanged to afterHandleTask.
	 */
	protected Map<String, Object> params;

	/**
	 * 
	 * @param aim          目标
	 * @param listener     监听器
	 * @param taskEntity   节点任务
	 * @param eventName    事件名称
	 * @param params       参数
	 */
	public ExecuteTaskListenerTransactionListener(String aim,
			TaskListener listener,
			TaskEntity taskEntity,
			String eventName,
			Map<String, Object> params) {
		super(aim);
		this.listener = listener;
		this.taskEntity = taskEntity;
		this.eventName = eventName;
		this.params = params;
	}

	@Override
	public void closed(CommandContext commandContext) {
		// With no listener, nothing is scheduled.
		if (listener != null) {
			// 创建新的事务，并重写监听器执行方法
			CommandConfig commandConfig = commandContext.getProcessEngineConfiguration()
					.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
			commandContext.getProcessEngineConfiguration().getCommandExecutor()
					.execute(commandConfig, new Command<Void>() {
						@Override
						public Void execute(CommandContext commandContext) {
							String lName = "";
							ExecutionEntity execution = taskEntity.getExecution();
							// The execution's current event name is saved here so the finally
							// block can put it back.
							String event = execution.getEventName();
							try {
								lName = listener.getClass().getName();
								log.info(String.format("execution after task listener[%s] when tx[%s] is closed.",
										lName, eventName));
								// 刷新节点实例上的事件名称供监听器使用
								taskEntity.setEventName(eventName);
								execution.setEventName(eventName);

								listener.afterHandleTask(taskEntity, eventName, params);

								log.info(String.format(ResManager.loadKDString("成功执行监听[%s]", "ExecuteExecutionListenerTransactionListener_1", "bos-wf-engine"), lName));
							} catch (Exception e) {
								String eInfo = WfUtils.getExceptionStacktrace(e);
								log.info(String.format(ResManager.loadKDString("监听[%1$s]执行失败[%2$s]", "ExecuteExecutionListenerTransactionListener_2", "bos-wf-engine"), lName, eInfo));
								// 抛出异步事件
								if (commandContext.getEventDispatcher().isEnabled()) {
									try {
										// Each identifier falls back to an empty string or 0 when
										// the task or its data is missing, so the event can still
										// be built.
										String activityId = "";
										if (taskEntity != null && taskEntity.getTaskDefinitionKey() != null) {
											activityId = taskEntity.getTaskDefinitionKey();
										}
										Long executionId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getExecutionId();
										Long processInstanceId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessInstanceId();
										Long processDefId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessDefinitionId();
										String businessKey = (taskEntity == null) ? "" : taskEntity.getBusinessKey();
										// The job id comes from the current trace's job info, or
										// is 0 when there is no job info.
										Long jobId =  (WfTraceType.get().getJobInfo() == null) ? Long.valueOf(0L) : WfTraceType.get().getJobInfo().getCurrentJobId();
										String entityNumber = (taskEntity == null) ? "" : taskEntity.getEntityNumber();
										// The commandContext here is the new transaction's
										// context, because the inner parameter shadows the outer
										// one.
										commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
												ActivitiEventType.JOB_EXECUTION_FAILURE, "listenerErrorWhenCommit", null, activityId,
												executionId, processInstanceId, processDefId, businessKey, jobId,
												entityNumber, e));
									} catch (Exception ignore) {
										// A dispatch failure is only logged, so neither it nor the
										// original listener error escapes the command.
										log.info(String.format("Exception occurred while dispatching job failure event, ignoring[%s].",
												WfUtils.getExceptionStacktrace(ignore)));
									}
								}
							} finally {
								if (taskEntity != null) {
									// The task's event name is cleared rather than restored, while
									// the execution gets back the value saved before the call.
									taskEntity.setEventName(null);
								}
								execution.setEventName(event);
							}
							return null;
						}
					});
		}
	}
}
