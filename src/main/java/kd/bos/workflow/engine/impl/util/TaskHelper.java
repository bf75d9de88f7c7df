package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.BpmnActivityBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * Completes tasks.
 */
public class TaskHelper {

	/**
	 * The current user completes the task with the decision: it is kept as the task's approval
	 * comment (with the opinion, and the task's and its process's names), the task's "complete"
	 * listeners are called, the task and its participants go, its history ends as handled by the
	 * user, the task's node is the process's lastUserDealNode, and the execution leaves the node,
	 * no longer naming present assignees.
	 */
	public void completeTask(TaskEntity task, String decisionNumber, ILocaleString opinion) {
		completeTask(task, decisionNumber, opinion, RequestContext.get().getCurrUserId(), null, null);
	}

	/**
	 * Completes the execution's current task by itself with the decision and the opinion: the
	 * comment is the task's first participant's when the auto audit has the participant audit, else
	 * the current user's, with processHandler (in the current language) as its assignee and
	 * execution type "auto". A reject or forceReject decision with reject options sends the
	 * execution back to the first one's node. overdue (true when the task's expiry runs it) is not
	 * read here.
	 */
	public void doAutoAudit(ExecutionEntity execution, AutoAudit autoAudit, DecisionOption decision, ILocaleString opinion,
			ILocaleString processHandler, boolean overdue) {
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(execution.getCurrentTaskId());
		// Yunzhijia participants are left out, so they are never picked as the auditor.
		List<Long> participants = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId());
		// With no other participant, the current user audits even when the auto audit asks for a
		// participant.
		Long auditor = Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor()) && !participants.isEmpty() ? participants.get(0)
				: RequestContext.get().getCurrUserId();
		// Case is ignored, so "REJECT" also counts as a reject.
		boolean reject = "reject".equalsIgnoreCase(decision.getNumber()) || "forceReject".equalsIgnoreCase(decision.getNumber());
		// Only the first reject option is used. The instance must have a model, or this lookup
		// fails.
		FlowElement rejectTo = !reject || WfUtils.isEmptyForCollection(decision.getRejectOptions()) ? null
				: ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId()).getFlowElement(decision.getRejectOptions().get(0).getItemId());
		// A null processHandler becomes "", which is still not null, so the completion stays
		// automatic.
		completeTask(task, decision.getNumber(), opinion, auditor, processHandler == null ? "" : processHandler.getLocaleValue(), rejectTo);
	}

	/**
	 * As completeTask; the comment is the user's, and an automatic one when it has an assignee. With
	 * rejectTo the execution goes back to that node instead of leaving forward.
	 */
	protected void completeTask(TaskEntity task, String decisionNumber, ILocaleString opinion, Long userId, String assignee, FlowElement rejectTo) {
		CommandContext commandContext = Context.getCommandContext();
		// Set before the comment and history are written, so a no-code task's records go to its
		// separate storage.
		SeparateStorageType.useUntilClosed(commandContext, task.getDynamicObject().getString("processType"));
		// The task must have an execution, which is read for presentAssignee below.
		ExecutionEntity execution = task.getExecution();
		CommentEntity comment = commandContext.getCommentEntityManager().create();
		DynamicObject row = comment.getDynamicObject();
		row.set("taskId", task.getId());
		row.set("processInstanceId", task.getProcessInstanceId());
		row.set("businessKey", task.getBusinessKey());
		row.set("entityNumber", task.getEntityNumber());
		for (String name : new String[] { "billNo", "entityName", "startName", "senderName" }) {
			row.set(name, task.getDynamicObject().get(name));
		}
		// Copied before the execution's presentAssignee is cleared further down, so the comment
		// keeps who was assigned.
		row.set("presentAssignee", execution.getDynamicObject().get("presentAssignee"));
		row.set("handleState", "handled");
		row.set("resultNumber", decisionNumber);
		row.set("message", opinion);
		row.set("userId", userId);
		// With no assignee the comment has no execution type, and history records the task as done
		// by hand.
		if (assignee != null) {
			row.set("assignee", assignee);
			row.set("executionType", "auto");
		}
		row.set("time", WfUtils.now());
		row.set("createDate", WfUtils.now());
		// The comment is inserted before the listeners run, so they can find it.
		commandContext.getCommentEntityManager().insert(comment);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeTaskListeners((UserTask) execution.getCurrentFlowElement(), task, "complete");
		// The participants' links go before the task itself.
		commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[] { new QFilter("taskId", "=", task.getId()) });
		commandContext.getTaskEntityManager().delete(task);
		// Recorded from the in-memory task after its row is deleted.
		commandContext.getHistoryManager().recordTaskCompleted(task, userId, assignee == null ? "byHand" : "auto");
		// Set before leaving, so the next node can see which node the user last dealt with.
		execution.setVariable("lastUserDealNode", task.getTaskDefinitionKey());
		// 0, not null, marks that the execution has no current task.
		execution.getDynamicObject().set("currentTaskId", 0L);
		execution.getDynamicObject().set("presentAssignee", null);
		// With rejectTo null the execution leaves forward; otherwise it goes back to that node.
		BpmnActivityBehavior.leave(execution, rejectTo);
	}
}
