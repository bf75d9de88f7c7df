/*
 * Each test inserts rows with TestRows.insert or deploys models, runs one task command through
 * EngineTestSupport.run and checks what comes back. The tests cover the participant lookup over
 * historic links, the reject targets before a user task, the dynamic-participant variable, and the
 * approval records built for call activities and RPA tasks. Current records are built from
 * HistoricActivityInstanceEntity objects that the engine loads. History records are built from
 * one-row Row objects made by the row helper. The start method runs before every test.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.testing.TestRows.deploy;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.testing.EngineTestSupport;

class TaskCommandsTest {

	@BeforeEach
	void start() {
		// Every test's expectations, such as a single matching row or an empty result, assume only
		// the rows that the test itself inserts after this call.
		EngineTestSupport.startFreshEngine();
	}

	private static Map<String, Object> participant(long taskId, long userId) {
		// The command's map for the task and user. The test expects an empty map when neither the
		// task nor its parent task has a link for the user.
		return EngineTestSupport.run(new GetParticipantInfoByTaskIdAndUserIdCmd(taskId, userId));
	}

	@Test
	void participantInfoComesFromTheHistoricLinks() {
		// Task 11 under parent task 10 gets links for users 1 and 2. Only user 2's link carries a
		// delegateId (5), which should come back as isDelegte true. Task 12 shares parent 10 and
		// holds user 3's transfer link.
		insert("wf_hiparticipant", "taskId", 11L, "parentTaskId", 10L, "userId", 1L, "type", "participant", "createDate", new Date(1000));
		insert("wf_hiparticipant", "taskId", 11L, "parentTaskId", 10L, "userId", 2L, "type", "participant", "delegateId", 5L, "createDate", new Date(2000));
		insert("wf_hiparticipant", "taskId", 12L, "parentTaskId", 10L, "userId", 3L, "type", "transfer");

		// assertEquals compares whole maps, so the command must return exactly these three keys
		// and nothing more.
		Map<String, Object> expected = new HashMap<>();
		expected.put("mapKeyForIdentityLinkType", "participant");
		expected.put("realTaskId", 11L);
		expected.put("isDelegte", false);
		assertEquals(expected, participant(11, 1));
		expected.put("isDelegte", true);
		assertEquals(expected, participant(11, 2));
		// no link of user 3 on task 11: the link under the same parent task answers
		expected.put("mapKeyForIdentityLinkType", "transfer");
		// The link found through the parent task is reported under its own task id, 12, not the
		// requested task id, 11.
		expected.put("realTaskId", 12L);
		expected.put("isDelegte", false);
		assertEquals(expected, participant(11, 3));
		// User 4 has no link on task 11 or under parent 10, so the command is expected to return
		// an empty map rather than null.
		assertEquals(Collections.emptyMap(), participant(11, 4));
	}

	@Test
	void rejectTargetsAreTheAuditNodesBeforeTheTask() {
		// Each entry gives a node id and its type. Two of the user tasks also carry a name and
		// number. UserTask3, the task's own node, is last before End.
		String[] nodes = { "Start:StartSignalEvent", "UserTask1:UserTask:{'name':'Apply','number':'apply'}", "Notify1:NotifyTask",
				"Gateway1:ExclusiveGateway", "UserTask2:UserTask:{'name':'Check','number':'check'}", "UserTask3:UserTask", "End:EndNoneEvent" };
		long audit = deploy(model("{'processType':'AuditFlow'}", nodes));
		// The same nodes are deployed a second time, with only the processType changed, so the
		// BizFlow task can be checked to get no targets.
		long bizFlow = deploy(model("{'processType':'BizFlow'}", nodes));
		long task = insert("wf_task", "processDefinitionId", audit, "taskDefinitionKey", "UserTask3");
		long bizTask = insert("wf_task", "processDefinitionId", bizFlow, "taskDefinitionKey", "UserTask3");

		// From UserTask3, only the two earlier user tasks are expected, in model order. The start
		// event, notify task and gateway before it are not targets.
		List<WFFlowNode> targets = EngineTestSupport.run(new GetRejectedPreNodeCmd(task));
		assertEquals(Arrays.asList("UserTask1", "UserTask2"), targets.stream().map(WFFlowNode::getId).collect(Collectors.toList()));
		assertEquals("Check", targets.get(1).getName().getLocaleValue());
		assertEquals("check", targets.get(1).getNumber());
		assertEquals("UserTask", targets.get(1).getType());
		assertTrue(EngineTestSupport.run(new GetRejectedPreNodeCmd(bizTask)).isEmpty());
	}

	private static String variable(String entity, long taskId) {
		// The textValue of every dynParticipant row of the task is joined with "|". A second row
		// for the task would show up as two values, and no row gives null.
		List<String> values = QueryServiceHelper.query(entity, "textValue", new QFilter[] { new QFilter("taskId", "=", taskId),
				new QFilter("name", "=", "dynParticipant") }).stream().map(o -> o.getString("textValue")).collect(Collectors.toList());
		return values.isEmpty() ? null : String.join("|", values);
	}

	@Test
	void dynamicParticipantsBecomeATaskVariable() {
		long task = insert("wf_task", "processInstanceId", 20L, "executionId", 30L, "name", text("审批", "Audit"));
		Map<String, String> user = new HashMap<>();
		user.put("id", "7");
		// The same map is mutated and the command is run again. Because a duplicate row would show
		// as two joined values, the assertions check that the second run replaces the first value
		// in both the runtime and the history entity.
		EngineTestSupport.run(new SetDynParticipantVariCmd(task, Collections.singletonList(user)));
		user.put("id", "8");
		EngineTestSupport.run(new SetDynParticipantVariCmd(task, Collections.singletonList(user)));
		assertEquals("[{\"id\":\"8\"}]", variable("wf_variable", task));
		assertEquals("[{\"id\":\"8\"}]", variable("wf_hivarinst", task));

		// No wf_task row has the id task + 1, and the command is expected to write no variable for
		// it.
		EngineTestSupport.run(new SetDynParticipantVariCmd(task + 1, Collections.singletonList(user)));
		assertNull(variable("wf_variable", task + 1));
	}

	private static HistoricActivityInstanceEntity activity(Object... pairs) {
		// The activity row is inserted, then read back through the entity manager inside a command
		// context, so the record code receives the entity as the engine loads it.
		long id = insert("wf_hiactinst", pairs);
		return EngineTestSupport.run(c -> c.getHistoricActivityInstanceEntityManager().findById(id));
	}

	private static Row row(Object... pairs) {
		// Arguments alternate between field name and value. For example, ("a", 1, "b", 2) gives
		// fields [a, b] and values [1, 2]. With an odd count, the integer division drops the last
		// name.
		String[] fields = new String[pairs.length / 2];
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = (String) pairs[2 * i];
			values[i] = pairs[2 * i + 1];
		}
		// next() returns the only row of the single-row ListDataSet.
		return new ListDataSet(fields, Collections.singletonList(values)).next();
	}

	@Test
	void callActivityRecordsFollowTheSubProcess() {
		// The call activity carries a zh_CN add-sign message. The sub model's name, "Sub audit",
		// is what the record shows as its message.
		long parent = deploy(model("{'processType':'AuditFlow'}", "Start:StartSignalEvent", "Call1:CallActivity:{'addSignMsg':{'zh_CN':'会签'}}"));
		long sub = deploy(model("{'processType':'AuditFlow','name':'Sub audit'}", "Start:StartSignalEvent"));
		insert("wf_execution", "id", 40L, "processDefinitionId", parent);
		// Execution 40 runs the parent model. Execution 41 is the called sub-process instance, and
		// its suspensionState "2" decides the first expected result text.
		long subExecution = insert("wf_execution", "id", 41L, "processDefinitionId", sub, "suspensionState", "2");
		HistoricActivityInstanceEntity call = activity("activityId", "Call1", "activityName", text("调用", "Call"), "processInstanceId", 40L,
				"calledProcessInstanceId", 41L, "createDate", new Date());

		ApprovalRecordItem item = EngineTestSupport.run(c -> UnusualApprovalRecord.CallActivity.createCurrentApprovalRecord(call));
		assertEquals("已挂起", item.getResult());
		assertEquals("Sub audit", item.getMessage());
		assertEquals("会签", item.getAddSignMsg());
		assertEquals("41", item.getGroup());
		// The trailing blank is part of the expected activity name.
		assertEquals("调用 ", item.getActivityName());
		// the sub-process has finished: its model is found from its history
		EngineTestSupport.run(c -> {
			// The delete and insert run inside one command context. With execution 41 gone, only
			// the wf_hiprocinst row of instance 41 still points at the sub model.
			c.getExecutionEntityManager().delete(c.getExecutionEntityManager().findById(subExecution));
			return insert("wf_hiprocinst", "processInstanceId", 41L, "processDefinitionId", sub);
		});
		item = EngineTestSupport.run(c -> UnusualApprovalRecord.CallActivity.createCurrentApprovalRecord(call));
		assertEquals("已审核", item.getResult());
		// This activity has no calledProcessInstanceId, so no record is built.
		HistoricActivityInstanceEntity noSub = activity("activityId", "Call1", "processInstanceId", 40L);
		assertNull(EngineTestSupport.run(c -> UnusualApprovalRecord.CallActivity.createCurrentApprovalRecord(noSub)));

		// The fsubprocessinstanceid "41" ties this history row to the sub-process history inserted
		// above. That is why the message is again the sub model's name.
		item = EngineTestSupport.run(c -> UnusualApprovalRecord.CallActivity.createHistoryApprovalRecord(row("fsubprocessinstanceid", "41",
				"factivityname", "调用", "factivityid", "Call1", "fprocinstid", 40L, "fusernameformatter", null, "ftime", new Date()), null));
		assertEquals("approve", item.getDecisionType());
		assertEquals("审批完成", item.getResult());
		assertEquals("Sub audit", item.getMessage());
		// A sub-process id of "0" yields no record.
		assertNull(EngineTestSupport.run(c -> UnusualApprovalRecord.CallActivity.createHistoryApprovalRecord(row("fsubprocessinstanceid", "0"), null)));
	}

	@Test
	void rpaRecordsShowTheRobotAndItsDelegation() {
		HistoricActivityInstanceEntity rpa = activity("activityId", "RPA1", "activityName", text("机器人", "Robot"), "createDate", new Date());
		ApprovalRecordItem item = EngineTestSupport.run(c -> UnusualApprovalRecord.RPATask.createCurrentApprovalRecord(rpa));
		// A current RPA record uses the activity's own id as its group.
		assertEquals(String.valueOf(rpa.getId()), item.getGroup());
		assertEquals("已发送启动RPA流程的请求。", item.getMessage());
		assertEquals("机器人", item.getActivityName());

		// This participant row belongs to task 50, which is also the ftaskid of the history row
		// below.
		insert("wf_hiparticipant", "taskId", 50L, "userId", 8L, "userNameFormat", text("主人", "Owner"));
		// The row's owner, 8, differs from its user, 9. The record is expected to be a delegation
		// whose assignee text joins fassignee with assignorname. The group is taken from fid (77),
		// the group decision type from resultNumber, and the task id from ftaskid.
		item = EngineTestSupport.run(c -> UnusualApprovalRecord.RPATask.createHistoryApprovalRecord(row(
				"fid", 77L, "fbizidentifykey", "k", "ftaskid", 50L, "handlestate", "approved", "richTextMessage", null, "fmessage", "done",
				"fbusinesskey", "b1", "fentitynumber", "wf_testbill", "fresultname", "通过", "fdecisiontype", "approve", "ftime", new Date(),
				"factivityid", "RPA1", "factivityname", "机器人", "subactivityname", "", "fownerid", 8L, "fuserid", 9L,
				"fusernameformatter", "", "fassignee", "Bot", "assignorname", "Owner", "resultNumber", "submit", "fgroupid", "0",
				"facttype", "RPATask", "fterminalway", "pc"), null));
		assertTrue(item.isDelegate());
		assertEquals("Bot（代Owner）", item.getAssignee());
		assertEquals("77", item.getGroup());
		assertEquals("submit", item.getGroupDecisionType());
		assertEquals("50", item.getTaskId());
	}
}
