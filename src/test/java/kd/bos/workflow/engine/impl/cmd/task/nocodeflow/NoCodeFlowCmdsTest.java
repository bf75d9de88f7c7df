package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import static kd.bos.workflow.testing.EngineTestSupport.run;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.testing.EngineTestSupport;

class NoCodeFlowCmdsTest {
	private static final String NOCODE = "NoCodeFlow";
	private long def1;
	private long def2;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		def1 = insert("wf_processdefinition", "key", "proc_leave", "name", text("请假", "Leave"), "createDate", new Date(1000));
		def2 = insert("wf_processdefinition", "key", "proc_leave", "name", text("请假v2", "Leave v2"), "createDate", new Date(2000));
		insert("bos_user", "id", 10L, "name", text("张三", "Zhang"), "picturefield", "/img/10.png");
		insert("bos_user", "id", 20L, "name", text("李四", "Li"), "picturefield", "/img/20.png");
	}

	private static Date ago(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60000L);
	}

	private static long instance(long procDef, String billNo, Date created, Date ended, String endType) {
		return insert("wf_hiprocinst_nocode", "processDefinitionId", procDef, "businessKey", billNo, "billNo", billNo, "processType", NOCODE,
				"startUserId", 10L, "creatorId", 10L, "startName", text("张三", "Zhang"), "createDate", created, "endTime", ended, "endType", endType);
	}

	@Test
	void processInstanceInfoPagesTheInstancesOfACode() {
		long finished = instance(def1, "B-1", ago(90), new Date(), "10");
		long running = instance(def2, "B-2", ago(30), null, " ");
		instance(def1, "B-3", ago(20), new Date(), "20");
		instance(insert("wf_processdefinition", "key", "other"), "B-4", ago(10), null, " ");
		insert("wf_execution", "processInstanceId", running, "parentId", 0L, "presentAssignee", "李四", "processType", NOCODE);
		insert("wf_task", "processInstanceId", running, "taskDefinitionKey", "Audit", "name", text("审批", "Audit"), "category", "UserTask",
				"display", true, "endType", "pc", "processType", NOCODE);

		DynamicObjectCollection page = run(new NoCodeFlowGetProcessInstanceInfo(0, 10, "proc_leave"));
		assertEquals(2, page.size());
		DynamicObject r = page.get(0);
		assertEquals(running, r.getLong("procInstId"));
		assertEquals(Boolean.FALSE, r.get("isEnd"));
		assertEquals("Audit|审批|UserTask|李四|请假v2", r.get("activityId") + "|" + r.get("activityName") + "|" + r.get("category") + "|"
				+ r.get("presentassignee") + "|" + r.get("processName"));
		assertEquals("0.50小时", r.get("handletime"));
		DynamicObject f = page.get(1);
		assertEquals(finished, f.getLong("procInstId"));
		assertEquals("true|1.50小时|请假|张三|/img/10.png|B-1", f.get("isEnd") + "|" + f.get("handletime") + "|" + f.get("processName") + "|"
				+ f.get("startUserName") + "|" + f.get("startUserAvatar") + "|" + f.get("billNo"));

		DynamicObjectCollection second = run(new NoCodeFlowGetProcessInstanceInfo(1, 1, "proc_leave"));
		assertEquals(1, second.size());
		assertEquals(finished, second.get(0).getLong("procInstId"));
		assertNull(run(new NoCodeFlowGetProcessInstanceInfo(0, 10, "none")));
	}

	@Test
	void billSubjectModelIsCreatedOnceAndNeverUpdated() {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		meta.set("id", "E1");
		meta.set("number", "wf_testbill");
		meta.set("name", "测试单");
		SaveServiceHelper.save(new DynamicObject[] { meta });

		run(new NoCodeFlowSaveBillSubjectModelCmd("wf_testbill", text("主题", "Subject"), text("移动主题", "Mobile subject")));
		run(new NoCodeFlowSaveBillSubjectModelCmd("wf_testbill", text("新主题", "New"), text("新移动主题", "New mobile")));

		DynamicObjectCollection models = QueryServiceHelper.query("wf_billsubjectmodel", "billId,billName,billSubjectName,billSubject,billSubjectMobName",
				new QFilter[] { new QFilter("entityNumber", "=", "wf_testbill") });
		assertEquals(1, models.size());
		DynamicObject m = models.get(0);
		assertEquals("E1|测试单|主题|移动主题", m.get("billId") + "|" + m.get("billName") + "|" + m.get("billSubjectName") + "|" + m.get("billSubjectMobName"));
		assertEquals(JSON.parseArray("[{'customSubject':'主题','rule':'','scene':'task','sv_rule':'','type':'expression'}]"),
				JSON.parseArray(m.getString("billSubject")));
	}

	@Test
	void approvalRecordsAreTheLogsThenTheOpenActivitiesWithTheirParticipants() {
		insert("wf_detaillog", "businessKey", "b1", "entityNumber", "wf_testbill", "activityName", text("提交", "Submit"), "assignee", "张三",
				"opinion", text("请批", "Please"), "createDate", ago(60));
		insert("wf_detaillog", "businessKey", "b1", "entityNumber", "wf_testbill", "activityName", text("审批", "Audit"), "createDate", ago(40));
		insert("wf_detaillog", "businessKey", "b2", "entityNumber", "wf_testbill", "createDate", ago(40));
		long procInst = 77L;
		long task = insert("wf_task", "processInstanceId", procInst, "category", "UserTask", "handleState", "toHandle", "businessKey", "b1",
				"entityNumber", "wf_testbill");
		insert("wf_participant", "taskId", task, "userId", 10L, "userName", "张三");
		insert("wf_participant", "taskId", task, "userId", 20L, "userName", "李四");
		insert("wf_hivarinst_nocode", "processInstanceId", procInst, "name", "_operation_", "textValue", "submit");
		insert("wf_hiactinst_nocode", "taskId", task, "processInstanceId", procInst, "processDefinitionId", def1, "activityId", "Audit",
				"activityName", text("复核", "Review"), "entityNumber", "wf_testbill", "businessKey", "b1", "createDate", ago(10));
		insert("wf_hiactinst_nocode", "taskId", 5L, "businessKey", "b1", "entityNumber", "wf_testbill", "endTime", ago(20));
		insert("wf_hiactinst_nocode", "taskId", 0L, "businessKey", "b1", "entityNumber", "wf_testbill");

		DynamicObjectCollection records = run(new NoCodeFlowApprovalRecords("b1", "wf_testbill"));
		assertEquals(3, records.size());
		assertEquals("审批", records.get(0).get("activityName"));
		assertEquals("提交|张三|请批", records.get(1).get("activityName") + "|" + records.get(1).get("assignee") + "|" + records.get(1).get("opinion"));
		DynamicObject open = records.get(2);
		assertEquals("复核|请假|toHandle|UserTask|submit|b1", open.get("activityName") + "|" + open.get("processName") + "|" + open.get("handleState")
				+ "|" + open.get("category") + "|" + open.get("channel") + "|" + open.get("nodeBusinessKey"));
		assertEquals("10,20|张三,李四|/img/10.png,/img/20.png", open.get("assigneeId") + "|" + open.get("assignee") + "|" + open.get("assigneeAvatar"));
	}

	@Test
	void taskCountsOfAUser() {
		long todo = insert("wf_task", "display", true, "endType", "pc", "processType", NOCODE);
		insert("wf_participant", "taskId", todo, "userId", 10L);
		long audit = insert("wf_task", "display", true, "endType", "pc", "processType", "AuditFlow");
		insert("wf_participant", "taskId", audit, "userId", 10L);
		for (Date ended : new Date[] { new Date(), new Date(), null }) {
			insert("wf_hitaskinst_nocode", "assigneeId", 10L, "display", true, "endType", "pc", "processType", NOCODE, "endTime", ended);
		}
		insert("wf_execution", "parentId", 0L, "creatorId", 10L, "processType", NOCODE);
		insert("wf_execution", "parentId", 5L, "creatorId", 10L, "processType", NOCODE);
		instance(def1, "B-1", ago(10), new Date(), "10");
		instance(def1, "B-2", ago(10), new Date(), "20");

		Map<String, Integer> counts = run(new NoCodeTaskCountByTypeCmd("10"));
		assertEquals("{doneCount=2, myDoneCount=1, myTodoCount=1, todoCount=1}", new TreeMap<>(counts).toString());
	}

	@Test
	void bizProcessStatusListsRunningThenFinishedProcessesOfEachBill() {
		long running = instance(def1, "b1", ago(5), null, " ");
		insert("wf_execution", "processInstanceId", running, "businessKey", "b1", "active", true, "parentId", 0L, "processType", NOCODE,
				"suspensionState", "1", "createDate", ago(5));
		long done = instance(def1, "b1", ago(50), ago(40), "10");
		long stopped = instance(def1, "b2", ago(50), ago(40), "30");

		Map<String, List<BizProcessStatus>> status = run(new NoCodeFlowGetBizProcessStatusCmd(new String[] { "b1", "b2", "b3" }));
		assertEquals(2, status.size());
		assertEquals("1 审批中 " + running + ", 10 正常结束 " + done, describe(status.get("b1")));
		assertEquals("30 审批终止 " + stopped, describe(status.get("b2")));
		assertFalse(status.containsKey("b3"));
	}

	private static String describe(List<BizProcessStatus> list) {
		List<String> items = new ArrayList<>();
		for (BizProcessStatus s : list) {
			items.add(s.getProcessStatus() + " " + s.getProcessStatusName() + " " + s.getProcessInstanceId());
		}
		return String.join(", ", items);
	}
}
