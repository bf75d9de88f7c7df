package kd.bos.workflow.engine.impl.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Writes the history of process instances as they run: the instance (wf_hiprocinst, of the same
 * id), each node an execution passes (wf_hiactinst) and each task (wf_hitaskinst, of the task's
 * id).
 */
public class HistoryManager {
	/** 流程结束类型：正常结束 */
	public static final String ENDTYPE_NORMAL = "10";

	/**
	 * Runs when the instance starts. The history row copies every property both rows have, and the
	 * starter's name is stored beside the id.
	 */
	public void recordProcessInstanceStart(ExecutionEntity processInstance) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().create();
		copy(processInstance.getDynamicObject(), hiProcInst.getDynamicObject());
		hiProcInst.getDynamicObject().set("startName", WfUtils.getUserName(processInstance.getStartUserId()));
		commandContext.getHistoricProcessInstanceEntityManager().insert(hiProcInst);
	}

	/** The instance's history ends normally, unless it has ended already. */
	public void recordProcessInstanceEnd(ExecutionEntity processInstance) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstance.getId());
		// A history already ended, for instance by a withdraw with end type 20, 60 or 90, keeps
		// its end type and time. With no history row, nothing is written.
		if (hiProcInst == null || hiProcInst.getEndTime() != null) {
			return;
		}
		Date now = WfUtils.now();
		hiProcInst.getDynamicObject().set("endTime", now);
		hiProcInst.getDynamicObject().set("endType", ENDTYPE_NORMAL);
		// Milliseconds since creation: created at 10:00:00.000 and ended at 10:00:05.250 gives
		// 5250.
		hiProcInst.getDynamicObject().set("durationInMillis", now.getTime() - hiProcInst.getCreateDate().getTime());
		commandContext.getHistoricProcessInstanceEntityManager().update(hiProcInst);
	}

	/** The execution has reached the node. */
	public void recordActivityStart(ExecutionEntity execution, FlowElement element) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().create();
		DynamicObject row = actInst.getDynamicObject();
		row.set("activityId", element.getId());
		row.set("activityName", new LocaleString(element.getName()));
		row.set("activityType", element.getType());
		row.set("processInstanceId", execution.getProcessInstanceId());
		row.set("processDefinitionId", execution.getProcessDefinitionId());
		row.set("executionId", execution.getId());
		row.set("businessKey", execution.getBusinessKey());
		row.set("entityNumber", execution.getEntityNumber());
		// Step is the count of the process's activity rows so far, ended or not, plus one. The
		// first node gets 1 and a fourth node gets 4; activitiesOf orders by it.
		row.set("step", activitiesOf(execution.getProcessInstanceId(), null).size() + 1);
		row.set("createDate", WfUtils.now());
		commandContext.getHistoricActivityInstanceEntityManager().insert(actInst);
	}

	/** The execution leaves the node it is at. */
	public void recordActivityEnd(ExecutionEntity execution) {
		HistoricActivityInstanceEntity actInst = findOpenActivity(execution);
		actInst.getDynamicObject().set("endTime", WfUtils.now());
		Context.getCommandContext().getHistoricActivityInstanceEntityManager().update(actInst);
	}

	/** How the execution passes the node it is at (for instance skipped), and why. */
	public void recordActivityExecutionType(ExecutionEntity execution, String executionType, String skipReason) {
		HistoricActivityInstanceEntity actInst = findOpenActivity(execution);
		actInst.getDynamicObject().set("executionType", executionType);
		actInst.getDynamicObject().set("skipReason", skipReason);
		Context.getCommandContext().getHistoricActivityInstanceEntityManager().update(actInst);
	}

	/**
	 * The task was created at the node the execution is at, for the users; their history starts,
	 * and the process's user activity record of reaching this node from its last user node (the
	 * last user task passed, else the start node).
	 */
	public void recordTaskCreated(TaskEntity task, List<Long> userIds) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().create();
		copy(task.getDynamicObject(), hiTask.getDynamicObject());
		commandContext.getHistoricTaskInstanceEntityManager().insert(hiTask);
		// Links the node's activity to the task. Withdraw reads this taskId to find the task to
		// delete, and findSenderId reads it to find who completed the task. It must run while the
		// execution is still at the node.
		HistoricActivityInstanceEntity actInst = findOpenActivity(task.getExecution());
		actInst.getDynamicObject().set("taskId", task.getId());
		commandContext.getHistoricActivityInstanceEntityManager().update(actInst);
		for (Long userId : userIds) {
			HistoricIdentityLinkEntity participant = commandContext.getHistoricIdentityLinkEntityManager().create();
			participant.getDynamicObject().set("taskId", task.getId());
			participant.getDynamicObject().set("processInstanceId", task.getProcessInstanceId());
			participant.getDynamicObject().set("userId", userId);
			participant.getDynamicObject().set("type", "participant");
			participant.getDynamicObject().set("createDate", task.getCreateDate());
			commandContext.getHistoricIdentityLinkEntityManager().insert(participant);
		}
		// At least one ended activity is required; with none, passed.get(0) throws. The ended rows
		// come in step order, so the last UserTask among them is chosen, else the first ended row,
		// the start node.
		List<HistoricActivityInstanceEntity> passed = activitiesOf(task.getProcessInstanceId(), new QFilter("endTime", "is not null", null));
		HistoricActivityInstanceEntity last = passed.stream().filter(a -> "UserTask".equals(a.getActivityType())).reduce((a, b) -> b)
				.orElse(passed.get(0));
		HiUserActInstEntity userActInst = commandContext.getHiUserActInstEntityManager().create();
		DynamicObject row = userActInst.getDynamicObject();
		row.set("proInstId", task.getProcessInstanceId());
		row.set("lastUserNodeActId", last.getActivityId());
		row.set("lastNodeActinstId", last.getId());
		row.set("lastNodeName", last.getActivityName());
		row.set("currentActId", actInst.getActivityId());
		row.set("currentActinstId", actInst.getId());
		row.set("createDate", WfUtils.now());
		commandContext.getHiUserActInstEntityManager().insert(userActInst);
	}

	/**
	 * The user completed the task (executionType "byHand", or "auto" by itself): its history ends
	 * as handled by the user, its node's activity takes the execution type, and the user activity
	 * record of reaching its node ends.
	 */
	public void recordTaskCompleted(TaskEntity task, Long userId, String executionType) {
		CommandContext commandContext = Context.getCommandContext();
		Date now = WfUtils.now();
		HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(task.getId());
		hiTask.getDynamicObject().set("endTime", now);
		hiTask.getDynamicObject().set("assigneeId", userId);
		hiTask.getDynamicObject().set("handleState", "handled");
		hiTask.getDynamicObject().set("executionType", executionType);
		commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
		HistoricActivityInstanceEntity actInst = findOpenActivity(task.getExecution());
		actInst.getDynamicObject().set("executionType", executionType);
		commandContext.getHistoricActivityInstanceEntityManager().update(actInst);
		// Only open records whose current activity is this node end; ended records keep their
		// time.
		for (HiUserActInstEntity userActInst : commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("currentActinstId", "=", actInst.getId()), new QFilter("endTime", "is null", null) })) {
			userActInst.getDynamicObject().set("endTime", now);
			commandContext.getHiUserActInstEntityManager().update(userActInst);
		}
	}

	/** Who sends the execution its next task: the user who completed the last user task passed, else the process's starter. */
	public Long findSenderId(ExecutionEntity execution) {
		// Takes the last ended UserTask by step; its task history's assigneeId was set by
		// recordTaskCompleted. If no user task was passed, the starter is the sender.
		return activitiesOf(execution.getProcessInstanceId(), new QFilter("endTime", "is not null", null)).stream()
				.filter(a -> "UserTask".equals(a.getActivityType())).reduce((a, b) -> b)
				.map(a -> Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(a.getTaskId()).getDynamicObject().getLong("assigneeId"))
				.orElse(execution.getStartUserId());
	}

	/** The process's activity instances that pass the filter (all when it is null), in their order. */
	protected List<HistoricActivityInstanceEntity> activitiesOf(Long processInstanceId, QFilter filter) {
		QFilter ofProcess = new QFilter("processInstanceId", "=", processInstanceId);
		return Context.getCommandContext().getHistoricActivityInstanceEntityManager().findByQueryFilters(
				filter == null ? new QFilter[] { ofProcess } : new QFilter[] { ofProcess, filter }, "id,activityId,activityName,activityType,taskId", "step");
	}

	protected HistoricActivityInstanceEntity findOpenActivity(ExecutionEntity execution) {
		// One open row is expected for the execution at its node. The first row is taken, and an
		// empty result throws IndexOutOfBoundsException.
		return Context.getCommandContext().getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[] {
				new QFilter("executionId", "=", execution.getId()), new QFilter("activityId", "=", execution.getActivityId()),
				new QFilter("endTime", "is null", null) }).get(0);
	}

	/** Copies the values of the properties both objects have. */
	public static void copy(DynamicObject from, DynamicObject to) {
		// Driven by the target's properties: those the source lacks keep the target's value.
		for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
			if (from.containsProperty(property.getName())) {
				to.set(property.getName(), from.get(property.getName()));
			}
		}
	}
}
