/*
 * Tests the no-code flow commands against processes that the engine itself deploys, starts,
 * completes or times out for tst_ncbill bills, with user 10 as the current user and starter. The
 * tests then read instance info, approval records, task counts and business status through the
 * commands. They also check that history rows land in the _nocode tables and not in the main ones.
 * One process is started by a timer through a registered BillService, and another task is
 * completed by its expiry auto-audit. The last test checks that saving a bill subject model twice
 * keeps the first model.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import static kd.bos.workflow.testing.EngineTestSupport.run;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.timing.NoCodeProcessStarter;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.nocode.NoCodeProcessPlugin;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class NoCodeFlowCmdsTest {

	/** The no-code service that lists the bills a timer start starts processes for. */
	public static class BillService {
		/**
		 * The test fills this list before the timer runs, and due returns it whatever the param
		 * holds.
		 */
		final List<Map<String, Object>> bills = new ArrayList<>();

		public Object due(Map<String, Object> param) {
			return bills;
		}
	}

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		// Bills submitted after this are started by user 10, whose name and picture the instance
		// info shows.
		RequestContext.get().setCurrUserId(10L);
		// The picturefield values are what the commands return as avatars.
		insert("bos_user", "id", 10L, "name", text("张三", "Zhang"), "picturefield", "/img/10.png");
		insert("bos_user", "id", 20L, "name", text("李四", "Li"), "picturefield", "/img/20.png");
		// The name "请假单" is what the commands report as entityName.
		entityObject("E1", "tst_ncbill", "请假单");
	}

	private static void entityObject(String id, String number, String name) {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		meta.set("id", id);
		meta.set("number", number);
		meta.set("name", name);
		SaveServiceHelper.save(new DynamicObject[] { meta });
	}

	/** Deploys the no-code model (an audit by user 20) as tst_ncbill's submit process under the code nc_leave_proc. */
	private static void deployNoCode(String name, long created) {
		// The no-code JSON is converted by NoCodeFlowUtil into workflow JSON. That JSON is stored
		// as a graph resource, which the definition row below points to under the key
		// nc_leave_proc.
		String noCode = "{'id':'nc_leave_proc','properties':{'name':'Leave','processType':'NoCodeFlow','plugins':['" + NoCodeProcessPlugin.class.getName()
				+ "']},'nodes':[{'id':'start','type':'StartSignalEvent'},{'id':'audit','type':'UserTask','properties':{'name':'Audit',"
				+ "'participants':[20]}},{'id':'end','type':'EndNoneEvent'}],'flows':[{'id':'f1','source':'start','target':'audit'},"
				+ "{'id':'f2','source':'audit','target':'end'}]}";
		long resource = insert("wf_resource", "type", "graph_json", "data", NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(JSON.parseObject(noCode)).toJSONString());
		// The created time orders the definitions. The one deployed with 2000 is newer, so bills
		// submitted after it run under the name "请假v2".
		insert("wf_processdefinition", "resourceId", resource, "key", "nc_leave_proc", "name", text(name, name), "entityNumber", "tst_ncbill",
				"operation", "submit", "createDate", new Date(created));
	}

	/** User 10 submits a new bill; gives its id. */
	private static String submit(String billNo) {
		// The process is started with no variables.
		long bill = insert("tst_ncbill", "billno", billNo);
		ProcessRuns.start("tst_ncbill", bill, "submit", null);
		return String.valueOf(bill);
	}

	@Test
	void theCommandsReadTheProcessesTheEngineKeptInTheNoCodeStorage() {
		deployNoCode("请假", 1000);
		String a = submit("A");
		// Bill A is approved by user 20 under the first definition. B is then submitted under the
		// second one. Neither leaves a row in wf_hiprocinst.
		ProcessRuns.complete(Long.parseLong(a), 20L, "同意");
		deployNoCode("请假v2", 2000);
		String b = submit("B");
		assertTrue(QueryServiceHelper.query("wf_hiprocinst", "id", null).isEmpty());

		String fields = "billNo,isEnd,activityId,processName,startUserAvatar,startUserName,entityName,presentassignee";
		// Newest first: B is at audit, waiting for user 20. A has ended, so its activityId and
		// presentassignee are empty, which accounts for the double blank and the trailing blank.
		assertEquals("B false audit 请假v2 /img/10.png 张三 请假单 李四, A true  请假 /img/10.png 张三 请假单 ",
				describe(run(new NoCodeFlowGetProcessInstanceInfo(0, 10, "nc_leave_proc")), fields));
		// Start 1 and limit 1 skip B and leave only A.
		assertEquals("A true  请假 /img/10.png 张三 请假单 ", describe(run(new NoCodeFlowGetProcessInstanceInfo(1, 1, "nc_leave_proc")), fields));
		// An unknown process key yields null, not an empty list.
		assertNull(run(new NoCodeFlowGetProcessInstanceInfo(0, 10, "none")));

		// A's only record is user 20's approval at audit, with its opinion.
		assertEquals("audit 20 同意 handled", describe(run(new NoCodeFlowApprovalRecords(a, "tst_ncbill")), "activityId,assigneeId,opinion,handleState"));
		assertEquals("audit 20 /img/20.png 请假v2 UserTask",
				describe(run(new NoCodeFlowApprovalRecords(b, "tst_ncbill")), "activityId,assigneeId,assigneeAvatar,processName,category"));

		assertEquals("{doneCount=1, myDoneCount=0, myTodoCount=0, todoCount=1}", new TreeMap<>(run(new NoCodeTaskCountByTypeCmd("20"))).toString());
		// User 10, the starter, sees the same two bills under the "my" counts: A as done and B as
		// to do.
		assertEquals("{doneCount=0, myDoneCount=1, myTodoCount=1, todoCount=0}", new TreeMap<>(run(new NoCodeTaskCountByTypeCmd("10"))).toString());

		Map<String, List<BizProcessStatus>> status = run(new NoCodeFlowGetBizProcessStatusCmd(new String[] { a, b, "none" }));
		// "none" has no process, so the map has entries only for a and b.
		assertEquals(2, status.size());
		assertEquals("10 正常结束", describe(status.get(a)));
		assertEquals("1 审批中", describe(status.get(b)));
	}

	@Test
	void aNoCodeTimerStartKeepsItsProcessesInTheNoCodeStorage() {
		// The start node's extData names the cloud ncc, the service BillService and its method
		// due. The register call below binds that name to this test's service.
		String start = "start:StartSignalEvent:{'extData':{'noCode_autoService':{'cloudId':'ncc','serviceName':'BillService',"
				+ "'methodName':'due'}}}";
		long definition = ProcessRuns.deploy(TestRows.model("{'process_id':'p','processType':'NoCodeFlow'}", start, "audit:UserTask"), "tst_ncbill", "timer");
		insert("wf_dynconfigscheme", "processDefinitionId", definition);
		BillService service = new BillService();
		DispatchServiceHelper.register("kd.bos.nocode.servicehelper", "ncc", "BillService", service);
		String[] bills = { String.valueOf(insert("tst_ncbill", "billno", "N1")), String.valueOf(insert("tst_ncbill", "billno", "N2")) };
		for (String bill : bills) {
			Map<String, Object> info = new HashMap<>();
			info.put("entityNumber", "tst_ncbill");
			info.put("businessKey", bill);
			info.put("initiator", 10L);
			service.bills.add(info);
		}
		// The job is due now and names NoCodeProcessStarter as the starter. The run below is
		// expected to start one process for each bill the service lists.
		insert("wf_timerjob", "jobHandlerType", "timer-start-process", "processDefinitionId", definition, "elementId", "start",
				"jobHandlerConfiguration", "{\"processStarter\":\"" + NoCodeProcessStarter.class.getName() + "\"}", "duedate", new Date(), "retries", 3);
		QueuedJobs.runDueTimers();

		// Both timer-started processes are kept only in the no-code storage.
		assertEquals(2, QueryServiceHelper.query("wf_hiprocinst_nocode", "id", null).size());
		assertTrue(QueryServiceHelper.query("wf_hiprocinst", "id", null).isEmpty());
		Map<String, List<BizProcessStatus>> status = run(new NoCodeFlowGetBizProcessStatusCmd(bills));
		assertEquals("1 审批中", describe(status.get(bills[0])));
		assertEquals("1 审批中", describe(status.get(bills[1])));
	}

	@Test
	void aNoCodeTasksExpiryAutoAuditCompletesItInTheNoCodeStorage() {
		// The audit node's expiry control, one hour after start, auto-audits with the decision
		// consent and the opinion "late".
		String audit = "audit:UserTask:{'name':'Audit','participants':[20],'autoAudit':{},'decisionOptions':[{'number':'consent'}],'expireModel':"
				+ "{'expirebtn':true,'expireTime':'1','timeControls':[{'id':'tc1','controlType':'afterDuration','timeType':'hour','duration':1,"
				+ "'operation':{'operationNumber':'autoAuditExpire','config':'{\"autoDecisionWhenMatch\":\"consent\",\"autoOpinionWhenMatch\":\"late\"}'}}]}}";
		ProcessRuns.deploy(TestRows.model("{'process_id':'p','processType':'NoCodeFlow'}", "start:StartSignalEvent", audit, "end:EndNoneEvent"),
				"tst_ncbill", "submit");
		String bill = submit("E");
		// The expiry job's configuration carries the no-code storage key.
		assertTrue(ProcessRuns.rows("wf_timerjob", "jobHandlerConfiguration", "jobHandlerType", "expire-model-timer").get(0)
				.getString("jobHandlerConfiguration").contains("\"separateStorageKey\":\"nocode\""));

		// Exactly one due job, the expiry job, is expected to run.
		assertEquals(1, QueuedJobs.runDueTimers());
		assertTrue(ProcessRuns.rows("wf_task", "id", "businessKey", bill).isEmpty());
		// After the auto-audit, no history row is written to the main task or activity tables. The
		// next checks find them in the _nocode tables instead.
		assertTrue(QueryServiceHelper.query("wf_hitaskinst", "id", null).isEmpty() && QueryServiceHelper.query("wf_hiactinst", "id", null).isEmpty());
		assertEquals("auto handled", describe(QueryServiceHelper.query("wf_hitaskinst_nocode", "executionType,handleState", null), "executionType,handleState"));
		assertEquals("start, audit, end", describe(QueryServiceHelper.query("wf_hiactinst_nocode", "activityId", null, "step"), "activityId"));
		assertEquals("audit auto", describe(QueryServiceHelper.query("wf_detaillog", "activityId,executionType", null), "activityId,executionType"));
		assertEquals("10 正常结束", describe(run(new NoCodeFlowGetBizProcessStatusCmd(new String[] { bill })).get(bill)));
	}

	@Test
	void billSubjectModelIsCreatedOnceAndNeverUpdated() {
		entityObject("E2", "wf_testbill", "测试单");

		// The second save, with new subject texts, must leave the model from the first save as it
		// is.
		run(new NoCodeFlowSaveBillSubjectModelCmd("wf_testbill", text("主题", "Subject"), text("移动主题", "Mobile subject")));
		run(new NoCodeFlowSaveBillSubjectModelCmd("wf_testbill", text("新主题", "New"), text("新移动主题", "New mobile")));

		DynamicObjectCollection models = QueryServiceHelper.query("wf_billsubjectmodel", "billId,billName,billSubjectName,billSubject,billSubjectMobName",
				new QFilter[] { new QFilter("entityNumber", "=", "wf_testbill") });
		// Exactly one model row exists for the entity.
		assertEquals(1, models.size());
		DynamicObject m = models.get(0);
		assertEquals("E2|测试单|主题|移动主题", m.get("billId") + "|" + m.get("billName") + "|" + m.get("billSubjectName") + "|" + m.get("billSubjectMobName"));
		// The two values are compared as parsed JSON arrays, so differences in quoting or spacing
		// in the stored text do not matter.
		assertEquals(JSON.parseArray("[{'customSubject':'主题','rule':'','scene':'task','sv_rule':'','type':'expression'}]"),
				JSON.parseArray(m.getString("billSubject")));
	}

	/** The rows' values of the fields, a row's separated by blanks, the rows by commas. */
	private static String describe(DynamicObjectCollection rows, String fields) {
		// Each value is written with String.valueOf, so a null field appears as "null".
		List<String> items = new ArrayList<>();
		for (DynamicObject row : rows) {
			List<String> values = new ArrayList<>();
			for (String field : fields.split(",")) {
				values.add(String.valueOf(row.get(field)));
			}
			items.add(String.join(" ", values));
		}
		return String.join(", ", items);
	}

	private static String describe(List<BizProcessStatus> list) {
		// Each status becomes its code and its name, separated by a blank.
		List<String> items = new ArrayList<>();
		for (BizProcessStatus s : list) {
			items.add(s.getProcessStatus() + " " + s.getProcessStatusName());
		}
		return String.join(", ", items);
	}
}
