/*
 * Checks the overdue operations that run when an audit task's expiry timer fires: calling a
 * plug-in, auto-auditing with an approving or a rejecting decision, and sending an alarm message.
 * Each test builds a model around the audit() node, starts the bill's process through start(),
 * runs the due timers once through QueuedJobs, and then reads table rows, the message center's
 * sent and deleted records, and CALLS. startEngine resets all of these before every test because
 * they are static and would otherwise carry over. The bill is inserted only after the engine
 * restarts, because the restart moves every route to a new in-memory database.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import static kd.bos.workflow.testing.ProcessRuns.rows;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.QueuedJobs;

/** The overdue operations, run by a task's expiry timer falling due in a running process. */
class ExpireOperationsTest {
	/**
	 * Static because the engine is given the plug-in only by class name, so this list is the only
	 * way the test sees the plug-in's calls. The list is synchronized and cleared before each
	 * test.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Prefix of the multi-language text keys for the config of time control tc1 on the audit node.
	 * The test appends the config field name to it.
	 */
	private static final String KEY = "audit.expireModel.timeControls.[tc1].operation.config.";

	/** An expiry plug-in, and a plug-in giving a message's receivers. */
	public static class Plugin implements IWorkflowPlugin {
		@Override
		public void notify(AgentExecution execution) {
			// The cast expects the engine to pass an ExecutionEntity, which is the only type that
			// gives the current task id here.
			Long taskId = ((ExecutionEntity) execution).getCurrentTaskId();
			// Records whether a distributed lock keyed by the task id is held during the call. A
			// "locked:false" entry would show that the operation ran outside the task's lock.
			CALLS.add(execution.getEventName() + " " + execution.getBusinessKey() + " locked:" + (DLock.getLockInfo("wf/expireOperation/" + taskId) != null));
		}

		@Override
		public List<Long> calcUserIds(AgentExecution execution, DynamicObject participantModel, DynamicObject bill) {
			// Records which bill the receivers were asked for. The send-message test expects
			// exactly one such call and no notify call.
			CALLS.add("receivers of " + bill.getString("billno"));
			// User 21 is the plug-in's receiver and comes last in the send-message test's receiver
			// list.
			return Collections.singletonList(21L);
		}
	}

	private long bill;

	@BeforeEach
	void startEngine() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		MessageCenterServiceHelper.getSentMessages().clear();
		MessageCenterServiceHelper.getDeletedToDos().clear();
		CALLS.clear();
		// Must follow startFreshEngine, since the restart points all routes at a new empty
		// database.
		bill = insert("wf_testorder", "billno", "B1");
	}

	/** The audit node (participants 13 and 12), due in an hour, whose time control runs the operation with the config. */
	private static String audit(String operation, String controlType, String config) {
		// The JSON uses single quotes, so the config is placed inside single quotes and must use
		// only escaped double quotes. Tests change this text with replace(), so the substrings
		// 'itemId':'start' and {'number':'consent'} must stay exactly as written. The time control
		// fires 1 hour after the task is created.
		return "audit:UserTask:{'name':'Audit','participants':[13,12],'autoAudit':{},'decisionOptions':[{'number':'consent'},"
				+ "{'number':'reject','rejectOptions':[{'itemId':'start'}]}],'expireModel':{'expirebtn':true,'expireTime':'1','timeControls':"
				+ "[{'id':'tc1','controlType':'" + controlType + "','timeType':'hour','duration':1,'operation':{'operationNumber':'" + operation
				+ "','config':'" + config + "'}}]}}";
	}

	/** Deploys the model, starts the bill's process by user 5; gives the audit task's id. */
	private long start(String graphJson) {
		ProcessRuns.deploy(graphJson, "wf_testorder", "submit");
		// Initiator 5 is the "processstart" receiver in the send-message test.
		ProcessRuns.start("wf_testorder", bill, "submit", Collections.singletonMap("_initiator_", 5L));
		// Takes the first task row of the bill. In the reject test this is UserTask1's task,
		// because the process has not yet reached the audit node.
		return rows("wf_task", "id", "businessKey", String.valueOf(bill)).get(0).getLong("id");
	}

	@Test
	void thePluginOperationCallsThePluginUnderTheTasksLock() {
		long taskId = start(model("{'process_id':'p'}", "start:StartSignalEvent",
				audit("pluginExpire", "onDuration", "{\"plugin\":\"" + Plugin.class.getName() + "\"}"), "end:EndNoneEvent"));
		DynamicObject timer = rows("wf_timerjob", "duedate,jobHandlerType", "processInstanceId",
				rows("wf_task", "processInstanceId", "id", taskId).get(0).getLong("processInstanceId")).get(0);
		assertEquals("expire-model-timer", timer.getString("jobHandlerType"));
		// Due about one hour ahead: 3,600,000 ms, with 60,000 ms of tolerance for test run time.
		assertEquals(System.currentTimeMillis() + 3600_000L, timer.getDate("duedate").getTime(), 60_000L);

		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals(Collections.singletonList("expire " + bill + " locked:true"), CALLS);
		assertEquals("completed", rows("wf_job", "state", "jobHandlerType", "expire-model-timer").get(0).getString("state"));
		// The plug-in operation leaves the task in place; only the auto-audit tests expect it
		// completed or gone.
		assertEquals(1, rows("wf_task", "id", "id", taskId).size());
		assertEquals(Arrays.asList("pluginExpire", "wf_pluginexpire"), Arrays.asList(new ExpirePluginOperation().getOperationMeta().get("value"),
				new ExpirePluginOperation().getOperationMeta().get("formId")));
		assertEquals("autoAuditExpire", new ExpireAutoAuditOperation().getOperationMeta().get("value"));
		assertEquals("wf_sendmsgoperation", new ExpireSendMessageOperation().getOperationMeta().get("formId"));
	}

	@Test
	void autoAuditDeletesTheToDosResumesTheDelegationAndCompletesTheTask() {
		String texts = "'multiLangValues':{'" + KEY + "autoOpinionWhenMatch':{'zh_CN':'超期','en_US':'overdue'},'" + KEY
				+ "processHandler':{'zh_CN':'系统','en_US':'system'}}";
		// an approving decision goes forward even where it carries a reject option
		long taskId = start(model("{'process_id':'p'," + texts + "}", "start:StartSignalEvent", audit("autoAuditExpire", "afterDuration",
				"{\"autoDecisionWhenMatch\":\"consent\",\"autoOpinionWhenMatch\":\"late\",\"participantAsAutoAuditor\":true}")
						.replace("{'number':'consent'}", "{'number':'consent','rejectOptions':[{'itemId':'start'}]}"), "end:EndNoneEvent"));
		// A delegation from owner 11 to assignee 13. After the auto-audit, the comment is written
		// for 11 and this log row is removed.
		insert("wf_taskhandlelog", "taskId", taskId, "type", "delegate", "ownerId", 11L, "assigneeId", 13L);

		assertEquals(1, QueuedJobs.runDueTimers());
		ToDoInfo deleted = MessageCenterServiceHelper.getDeletedToDos().get(0);
		// Both participants' to-dos are deleted, in the order the model lists them.
		assertEquals(Arrays.asList(13L, 12L), deleted.getUserIds());
		assertEquals(taskId, deleted.getParams().get("taskId"));
		assertTrue(rows("wf_taskhandlelog", "id", "taskId", taskId).isEmpty(), "the delegation is resumed");
		// A null filter loads every comment row; the test expects the audit comment to be the
		// first row.
		DynamicObject comment = BusinessDataServiceHelper.load("wf_hicomment", "resultNumber,userId,message,assignee,executionType", null)[0];
		assertEquals(Arrays.asList("consent", 11L, "overdue", "系统", "auto"), Arrays.asList(comment.getString("resultNumber"),
				comment.getLong("userId"), comment.getLocaleString("message").getItem("en_US"), comment.getString("assignee"),
				comment.getString("executionType")));
		// No execution row left means the consent decision carried the process through to its end.
		assertTrue(rows("wf_execution", "id", "businessKey", String.valueOf(bill)).isEmpty(), "the process moved on to its end");
	}

	@Test
	void aRejectOutOfAParallelBranchIsNotAudited() {
		String graph = model("{'process_id':'p'}", "start:StartSignalEvent", "fork:ParallelGateway", audit("autoAuditExpire", "onDuration",
				"{\"autoDecisionWhenMatch\":\"reject\",\"autoOpinionWhenMatch\":\"late\"}"), "end:EndNoneEvent");
		// Adds a second outgoing flow, FlowB, next to Flow1. This depends on model() writing that
		// outgoing list exactly as matched here.
		graph = graph.replace("'outgoing':[{'resourceId':'Flow1'}]", "'outgoing':[{'resourceId':'Flow1'},{'resourceId':'FlowB'}]");
		// Drops the last two characters of the generated JSON, which model() is expected to end
		// with "]}", adds FlowB to the end node, and closes the JSON again.
		long taskId = start(graph.substring(0, graph.length() - 2) + ",{'resourceId':'FlowB','stencil':{'id':'SequenceFlow'},'target':{'resourceId':'end'}}]}");

		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals(Arrays.asList(13L, 12L), MessageCenterServiceHelper.getDeletedToDos().get(0).getUserIds());
		assertEquals(1, rows("wf_task", "id", "id", taskId).size());
		// The to-dos are deleted, yet the task remains and has no comment, so the reject was not
		// applied.
		assertTrue(rows("wf_hicomment", "id", "taskId", taskId).isEmpty());
	}

	@Test
	void anAutoAuditRejectSendsTheProcessBackToTheRejectTarget() {
		String audit = audit("autoAuditExpire", "onDuration", "{\"autoDecisionWhenMatch\":\"reject\",\"autoOpinionWhenMatch\":\"late\"}");
		long firstTask = start(model("{'process_id':'p'}", "start:StartSignalEvent", "UserTask1:UserTask:{'name':'First','participants':[7]}",
				audit.replace("'itemId':'start'", "'itemId':'UserTask1'"), "end:EndNoneEvent"));
		EngineTestSupport.run(ctx -> {
			// Completing the first task moves the process to the audit node, which creates the
			// expiry timer that runDueTimers then runs.
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(ctx.getTaskEntityManager().findById(firstTask), "consent", null);
			return null;
		});
		long auditTask = rows("wf_task", "id", "taskDefinitionKey", "audit").get(0).getLong("id");

		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals("reject", rows("wf_hicomment", "resultNumber", "taskId", auditTask).get(0).getString("resultNumber"));
		assertEquals("UserTask1", rows("wf_execution", "activityId", "businessKey", String.valueOf(bill)).get(0).getString("activityId"));
		List<DynamicObject> tasks = rows("wf_task", "id,taskDefinitionKey", "businessKey", String.valueOf(bill));
		// Exactly one task remains, and it is a new task on the reject target.
		assertEquals(Arrays.asList(1, "UserTask1"), Arrays.asList(tasks.size(), tasks.get(0).getString("taskDefinitionKey")));
		assertEquals(7L, rows("wf_participant", "userId", "taskId", tasks.get(0).getLong("id")).get(0).getLong("userId"));
	}

	@Test
	void sendMessageSendsTheAlarmToTheConfiguredReceivers() {
		// Gives the alarm message type its channels, which the sent message reports as its
		// notifyType.
		MessageCenterServiceHelper.putChannelsOfMsgType("alarm", "email,sms");
		start(model("{'process_id':'p'}", "start:StartSignalEvent", audit("sendMessageExpire", "afterDuration",
				"{\"msgContent\":\"Bill ${billno} is overdue\",\"notifyType\":\"afterDuration\",\"templateNumber\":\"T1\","
						+ "\"msgReceiver\":\"curparticipant,processstart,plugin\",\"msgReceiverPlugin\":\"" + Plugin.class.getName() + "\"}"),
				"end:EndNoneEvent"));

		assertEquals(1, QueuedJobs.runDueTimers());
		MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
		assertEquals(Arrays.asList("alarm", "email,sms", "T1"), Arrays.asList(message.getType(), message.getNotifyType(),
				message.getParams().get("templateNumber")));
		// Receivers in the order listed in msgReceiver: current participants 13 and 12, initiator
		// 5, then plug-in user 21.
		assertEquals(Arrays.asList(13L, 12L, 5L, 21L), message.getUserIds());
		assertEquals("Bill B1 is overdue", message.getMessageContent().getLocaleValue());
		assertEquals(Collections.singletonList("receivers of B1"), CALLS);
	}
}
