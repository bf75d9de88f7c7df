package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A user task: the execution waits at it with a task on its bill for the node's participants (its
 * users, then those its extended participant models' parsers give, each once), until the task is
 * completed (TaskHelper). The task names the bill's entity, the starter and its sender, and the
 * execution names its present assignees, the participants. The task's "create" listeners are called. A node with expiry on gives the
 * task a due date (and so its expiry timers).
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;
	protected UserTask userTask;

	public UserTaskActivityBehavior(UserTask userTask) {
		this.userTask = userTask;
	}

	@Override
	public void execute(DelegateExecution delegateExecution) {
		ExecutionEntity execution = (ExecutionEntity) delegateExecution;
		CommandContext commandContext = Context.getCommandContext();
		// The task is stored before the participants because each participant link carries the
		// task's id.
		TaskEntity task = commandContext.getTaskEntityManager().create();
		DynamicObject row = task.getDynamicObject();
		row.set("name", new LocaleString(userTask.getName()));
		row.set("taskDefinitionKey", userTask.getId());
		row.set("category", userTask.getType());
		row.set("processDefinitionId", execution.getProcessDefinitionId());
		row.set("processInstanceId", execution.getProcessInstanceId());
		row.set("executionId", execution.getId());
		row.set("businessKey", execution.getBusinessKey());
		row.set("entityNumber", execution.getEntityNumber());
		row.set("billNo", execution.getBillNo());
		row.set("entityName", WfUtils.getEntityName(execution.getEntityNumber(), null));
		row.set("startName", WfUtils.getUserName(execution.getStartUserId()));
		// The sender is the one that history records for the execution.
		row.set("senderName", WfUtils.getUserName(commandContext.getHistoryManager().findSenderId(execution)));
		row.set("executionType", "byHand");
		row.set("processType", execution.getProcessType());
		row.set("active", true);
		row.set("display", true);
		row.set("createDate", WfUtils.now());
		// Null when expiry is off or the expression gives no date.
		row.set("dueDate", getDueDate(execution));
		commandContext.getTaskEntityManager().insert(task);
		// With no participants, the task gets no links and presentAssignee is empty.
		Set<Long> userIds = calculateParticipants(execution);
		for (Long userId : userIds) {
			IdentityLinkEntity participant = commandContext.getIdentityLinkEntityManager().create();
			participant.getDynamicObject().set("taskId", task.getId());
			participant.getDynamicObject().set("processInstanceId", task.getProcessInstanceId());
			participant.getDynamicObject().set("userId", userId);
			participant.getDynamicObject().set("type", "participant");
			// The links share the task's create date.
			participant.getDynamicObject().set("createDate", task.getCreateDate());
			commandContext.getIdentityLinkEntityManager().insert(participant);
		}
		// Set before the update below, which stores it.
		execution.getDynamicObject().set("currentTaskId", task.getId());
		// Users without a name are left out. The rest are joined in participant order; for
		// example, users named A and B give "A,B".
		execution.getDynamicObject().set("presentAssignee", userIds.stream().map(WfUtils::getUserName).filter(Objects::nonNull)
				.map(ILocaleString::getLocaleValue).collect(Collectors.joining(",")));
		commandContext.getExecutionEntityManager().update(execution);
		// History gets the participants in the same order as the links.
		commandContext.getHistoryManager().recordTaskCreated(task, new ArrayList<>(userIds));
		// Listeners run last, after the task, its links and the execution have been written.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(userTask, task, "create");
	}

	/**
	 * The node's participants: its users, then those its extended participant models' parsers give,
	 * each once. The calculation writes its trace (RunTimeLog, participant scene), stored when the
	 * command closes.
	 */
	protected Set<Long> calculateParticipants(ExecutionEntity execution) {
		RunTimeLog log = RunTimeLog.get();
		// The trace has to be initialised before any block or line is added to it.
		log.init(SceneType.PARTICIPANT, LogClassType.DEFAULT);
		log.createBlock(ParticipantParseProcess.STARTPARSE.getDesc());
		// Node users come first, in their order, and repeats are dropped. Users from parsers are
		// appended and repeats ignored. For example, node users [1,2] and a parser's [2,3] give
		// [1,2,3].
		Set<Long> userIds = new LinkedHashSet<>(userTask.getParticipants());
		if (userIds.isEmpty()) {
			log.addlnLog(ParticipantParseProcess.GETNODEPARTICIPANTISNULL.getDesc());
		} else {
			log.addlnLog(ParticipantParseProcess.GETNODEPARTICIPANT.getDesc());
			log.addlnLog(String.format(ParticipantParseProcess.GETNODEPARTICIPANTEND.getDesc(),
					log.collectAndSubstitution(new ArrayList<>(userIds), "user")));
		}
		for (ParticipantModelEntityImpl model : userTask.getExtParticipants()) {
			// One instance is kept per plugin name. The plugin must implement IWorkflowPlugin, or
			// the cast fails.
			IWorkflowPlugin parser = (IWorkflowPlugin) TypesContainer.getOrRegisterSingletonInstance(model.getPlugin());
			List<Long> found = parser.calcUserIds(execution, model.getDynamicObject(), null);
			log.addlnLog(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_1.getDesc()
					+ String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_4.getDesc(), model.getPlugin()));
			log.addlnLog(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), log.collectAndSubstitution(found, "user")));
			userIds.addAll(found);
		}
		log.addlnLog(String.format(ParticipantParseProcess.PARTICIPANRCALCULTOREND.getDesc(), userTask.getName(),
				log.collectAndSubstitution(new ArrayList<>(userIds), "user")));
		log.endBlock();
		// Ends the trace on the execution.
		log.end(execution);
		return userIds;
	}

	/**
	 * With the node's expiry on, the task is due at its expire time: for expire type "expression" the
	 * date that expression gives on the bill and the execution, else that many hours from now.
	 * Otherwise, or when the expression gives no date, the task has no due date.
	 */
	protected Date getDueDate(ExecutionEntity execution) {
		ExpireModel expire = userTask.getExpireModel();
		// No model, expiry switched off, or an empty expire time all mean no due date.
		if (expire == null || !expire.isExpirebtn() || WfUtils.isEmpty(expire.getExpireTime())) {
			return null;
		}
		if ("expression".equals(expire.getExpireType())) {
			Object due = ExpressionCalculatorUtil.parseValue(WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber()),
					execution, expire.getExpireTime(), null);
			// A value that is not a Date (a string, for example) gives no due date.
			return due instanceof Date ? (Date) due : null;
		}
		// Hours may have a fraction: "1.5" is 1.5 × 3,600,000 = 5,400,000 ms, so the task is due
		// 90 minutes from now. A value that is not a number throws NumberFormatException.
		return new Date(WfUtils.now().getTime() + (long) (Double.parseDouble(expire.getExpireTime()) * 3600_000L));
	}
}
