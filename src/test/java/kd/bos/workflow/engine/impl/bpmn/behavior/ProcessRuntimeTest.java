/*
 * Drives whole process instances on a fresh engine. Each test deploys a small model built from
 * node specs, starts it for a test bill and checks the runtime and history rows. The cases are a
 * user task that waits until completed, an auto task's plug-in call and its dynamic skip,
 * micro-service tasks in normal and no-code flows, and relation calculators on a sequence flow
 * that choose the bill of the next task. The nested public classes are doubles that the engine
 * reaches by class name or through dispatch registries. They record their calls in the static
 * CALLS list, which setup clears before each test.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import static kd.bos.workflow.testing.ProcessRuns.deploy;
import static kd.bos.workflow.testing.ProcessRuns.rows;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;

class ProcessRuntimeTest {
	/**
	 * Process header used by most models: process id p, named P.
	 */
	private static final String PROC = "{'process_id':'p','name':'P'}";
	/**
	 * User task audit with users 11 and 12 as participants.
	 */
	private static final String AUDIT = "audit:UserTask:{'name':'Audit','participants':[11,12]}";
	/**
	 * Static so that doubles created by the engine, such as AutoPlugin from its class name, can
	 * record calls without a reference to the test instance.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	/** An automatic task's external interface. */
	public static class AutoPlugin implements IWorkflowPlugin {
		@Override
		public void notify(AgentExecution execution) {
			// Records the event name and the bill's business key, for example "autoTask:" followed
			// by the bill id.
			CALLS.add(execution.getEventName() + ":" + execution.getBusinessKey());
		}
	}

	/** A micro-service. */
	public static class AmountService {
		/**
		 * Records each input map copied into a TreeMap so its keys print sorted, followed by the
		 * output parameter list. Returns amount 5 and other 1, so the tests can show which entries
		 * a task keeps.
		 */
		public Object sum(List<Map<String, Object>> in, List<Map<String, Object>> out) {
			CALLS.add(in.stream().map(TreeMap::new).collect(Collectors.toList()) + " " + out);
			Map<String, Object> result = new HashMap<>();
			result.put("amount", 5);
			result.put("other", 1);
			return result;
		}
	}

	private long bill;

	@BeforeEach
	void startEngine() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		CALLS.clear();
		// Bill B1 of wf_testorder, the bill that most tests start their process for.
		bill = insert("wf_testorder", "billno", "B1");
	}

	private static DynamicObject execution(long bill) {
		// Returns the bill's first execution row, or null when none is left, which is how the
		// tests detect that a process has ended.
		List<DynamicObject> found = rows("wf_execution", "id,activityId,currentTaskId,entityNumber,businessKey", "businessKey", String.valueOf(bill));
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	void aBillStartsItsProcessWhichWaitsAtTheFirstUserTaskUntilTheTaskIsCompleted() {
		deploy(model(PROC, "start:StartSignalEvent", AUDIT, "end:EndNoneEvent"), "wf_testorder", "submit");
		// No process is deployed for gl_voucher's submit, so starting it gives no jobs, while
		// wf_testorder's submit gives one.
		assertTrue(ProcessRuns.start("gl_voucher", insert("gl_voucher", "billno", "V1"), "submit", null).isEmpty());
		assertEquals(1, ProcessRuns.start("wf_testorder", bill, "submit", null).size());

		DynamicObject execution = execution(bill);
		assertEquals("audit", execution.getString("activityId"));
		DynamicObject task = rows("wf_task", "id,name,entityNumber", "businessKey", String.valueOf(bill)).get(0);
		assertEquals(task.getLong("id"), execution.getLong("currentTaskId"));
		// The participant rows list users 11 and 12 in order, matching the task spec.
		assertEquals(Arrays.asList(11L, 12L), userIds(rows("wf_participant", "userId", "taskId", task.getLong("id"))));
		assertEquals(2, rows("wf_hiparticipant", "userId", "taskId", task.getLong("id")).size());
		assertNull(QueryServiceHelper.queryOne("wf_hiprocinst", "endTime", null).get("endTime"));
		// The start job is recorded as completed, while the process itself waits at audit with no
		// end time yet.
		assertEquals("completed", QueryServiceHelper.queryOne("wf_job", "state", null).getString("state"));

		EngineTestSupport.run(ctx -> {
			TaskEntity entity = ctx.getTaskEntityManager().findById(task.getLong("id"));
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(entity, "consent", new LocaleString("ok"));
			return null;
		});
		// Completing the task ends the process, so its execution and task rows are removed and its
		// history gains an end time and end type.
		assertNull(execution(bill));
		assertTrue(rows("wf_task", "id", "businessKey", String.valueOf(bill)).isEmpty());
		assertEquals("consent", QueryServiceHelper.queryOne("wf_hicomment", "resultNumber", null).getString("resultNumber"));
		DynamicObject history = QueryServiceHelper.queryOne("wf_hiprocinst", "endTime,endType", null);
		assertNotNull(history.get("endTime"));
		assertEquals("10", history.getString("endType"));
		List<DynamicObject> acts = rows("wf_hiactinst", "activityId,endTime", "businessKey", String.valueOf(bill));
		// History activities run start, audit and end, so the third one is the end event, and each
		// of them has finished.
		assertEquals("end", acts.get(2).getString("activityId"));
		acts.forEach(act -> assertNotNull(act.get("endTime")));
	}

	private static List<Long> userIds(List<DynamicObject> participants) {
		List<Long> ids = new ArrayList<>();
		participants.forEach(p -> ids.add(p.getLong("userId")));
		return ids;
	}

	@Test
	void anAutoTaskRunsItsPluginAndMovesOnAndASkippedOneRecordsWhy() {
		String auto = "auto:AutoTask:{'name':'Auto','externalInterface':'" + AutoPlugin.class.getName() + "'}";
		deploy(model(PROC, "start:StartSignalEvent", auto, AUDIT), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		assertEquals(Collections.singletonList("autoTask:" + bill), CALLS);
		assertEquals("audit", execution(bill).getString("activityId"));

		long skipped = insert("wf_testorder", "billno", "B2");
		// The dynamicSkipNodes variable maps node auto to its reason. The plug-in is not called
		// again (CALLS stays at 1), and the second history activity records a skip with that
		// reason.
		ProcessRuns.start("wf_testorder", skipped, "submit", Collections.singletonMap("dynamicSkipNodes", "{'auto':'no plug-in today'}"));
		assertEquals(1, CALLS.size());
		assertEquals("audit", execution(skipped).getString("activityId"));
		DynamicObject act = rows("wf_hiactinst", "activityId,executionType,skipReason,endTime", "businessKey", String.valueOf(skipped)).get(1);
		assertEquals(Arrays.asList("auto", "skip", "no plug-in today"),
				Arrays.asList(act.getString("activityId"), act.getString("executionType"), act.getString("skipReason")));
		assertNotNull(act.get("endTime"));
	}

	@Test
	void anAutoMicroServiceTaskCallsItsServiceWithTheResolvedInputsAndKeepsTheResult() {
		DispatchServiceHelper.register("cc", "ap", "AmountService", new AmountService());
		// Inputs are the bill id from the ${execution.businessKey} expression, topNumber 20, and a
		// filter list; only amount is declared as an output.
		String micro = "micro:AutoMicroServiceTask:{'name':'Sum','fetchType':'single','autoService':{'cloudId':'cc','appId':'ap',"
				+ "'serviceName':'AmountService','methodName':'sum'},'inParams':[{'params':[{'number':'bill','value':'${execution.businessKey}'},"
				+ "{'number':'topNumber','value':'20'},{'number':'filter','value':[{'field':'qty','value':5}]}]}],"
				+ "'outParams':[{'number':'amount','name':'Amount','type':'int'}]}";
		deploy(model(PROC, "start:StartSignalEvent", micro, AUDIT), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);

		assertEquals(1, CALLS.size());
		// The recorded call shows the business key resolved to the bill id and the filter turned
		// into JSON with its value 5 as the string "5". The output parameters arrive as maps.
		assertEquals("[{bill=" + bill + ", filter=[{\"field\":\"qty\",\"value\":\"5\"}], topNumber=20}] [{number=amount, name=Amount, type=int}]", CALLS.get(0));
		String result = rows("wf_hivarinst", "textValue", "name", "microExecuteResult").get(0).getString("textValue");
		// The stored result keeps only amount, the declared output, and drops other.
		assertEquals("{\"fetchType\":\"single\",\"value\":{\"amount\":5}}", result);
		assertEquals("audit", execution(bill).getString("activityId"));
	}

	@Test
	void aNoCodeMicroServiceTaskCallsTheNoCodeServiceWithTheProcessVariablesAndLogsItsResult() {
		// Registered under kd.bos.nocode.servicehelper with cloud cc; the recorded call shows the
		// no-code flow reaching the service under these names.
		DispatchServiceHelper.register("kd.bos.nocode.servicehelper", "cc", "AmountService", new AmountService());
		String micro = "micro:AutoMicroServiceTask:{'name':'Sum','template':'CalculateAutoTask','entityNumber':'wf_testorder','autoService':"
				+ "{'cloudId':'cc','serviceName':'AmountService','methodName':'sum'},'inParams':[{'params':[{'number':'amount','value':'{proc.amount}'}]}],"
				+ "'outParams':[]}";
		deploy(model("{'process_id':'p','processType':'NoCodeFlow'}", "start:StartSignalEvent", micro, AUDIT), "wf_testorder", "submit");
		// The process variable amount 7 resolves the {proc.amount} input. The recorded call is
		// then "[{amount=7}] []", and the detail log keeps the whole result map as its opinion.
		ProcessRuns.start("wf_testorder", bill, "submit", Collections.singletonMap("amount", 7));

		assertEquals(Collections.singletonList("[{amount=7}] []"), CALLS);
		DynamicObject log = rows("wf_detaillog", "activityId,entityNumber,opinion", "procInstId", execution(bill).getLong("id")).get(0);
		assertEquals("micro|wf_testorder|{amount=5, other=1}", log.get("activityId") + "|" + log.get("entityNumber") + "|" + log.get("opinion"));
		assertEquals("audit", execution(bill).getString("activityId"));
	}

	/** The workflow service of the bill's application, whose plug-in finds the target bills. */
	public static class WorkflowService {
		/**
		 * Id of the bill that the plug-in reports as the target.
		 */
		final long target;

		WorkflowService(long target) {
			this.target = target;
		}

		public Object invokeBizPlugin(String plugin, String method, Object[] args) {
			// Records the plug-in name, the method and the arguments, then returns a one-element
			// set holding the target bill id.
			CALLS.add(plugin + "." + method + Arrays.deepToString(args));
			return new HashSet<>(Collections.singleton(target));
		}
	}

	/** Starts the bill's process of the operation, whose one flow carries the relation; gives its job. */
	private static JobEntity startOverRelation(String operation, String relation, String auditEntity, long bill) {
		String audit = "audit:UserTask:{'name':'Audit','entityNumber':'" + auditEntity + "'}";
		// Places the relation into the properties of the model's sequence flow by replacing its
		// stencil text; this works only if the model builder writes the flow stencil exactly in
		// that form.
		deploy(model(PROC, "start:StartSignalEvent", audit).replace("'stencil':{'id':'SequenceFlow'},",
				"'stencil':{'id':'SequenceFlow'},'properties':{'billRelationshipModel':" + relation + "},"), "wf_testorder", operation);
		return ProcessRuns.start("wf_testorder", bill, operation, null).get(0);
	}

	private static String lastTaskBill() {
		// The newest audit task shows which entity and bill the relation chose for the target
		// node.
		List<DynamicObject> tasks = rows("wf_task", "entityNumber,businessKey", "taskDefinitionKey", "audit");
		DynamicObject task = tasks.get(tasks.size() - 1);
		return task.getString("entityNumber") + ":" + task.getString("businessKey");
	}

	@Test
	void aFlowsBillCalculatorFindsTheBillsOfItsTargetNode() {
		long voucher = insert("gl_voucher", "billno", "V1");
		// Saves an app and an entity object linking wf_testorder to it, then registers
		// WorkflowService as that app's IWorkflowService, which the findByPlugin relation calls.
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		SaveServiceHelper.save(new DynamicObject[] { app });
		entity.set("number", "wf_testorder");
		entity.set("bizappid", app.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { entity });
		kd.bos.login.service.DispatchServiceHelper.register(String.valueOf(app.getPkValue()), "IWorkflowService", new WorkflowService(voucher));
		startOverRelation("plugin", "{'relationType':'findByPlugin','targetBillRage':'gl_voucher','plugin':'{\\'value\\':\\'VoucherPlugin\\'}'}",
				"gl_voucher", bill);
		assertEquals("gl_voucher:" + voucher, lastTaskBill());
		// The plug-in receives the source entity, the source bill ids and the target entity.
		assertEquals("VoucherPlugin.getTargetBills[wf_testorder, [" + bill + "], gl_voucher]", CALLS.get(0));

		long other = insert("gl_voucher", "billno", "V2");
		long linked = insert("wf_testorder", "billno", "B2");
		// Tables 1 and 2 map to wf_testorder and gl_voucher, and the tracker row links bill B2 to
		// voucher V2, which the BOTP relation follows.
		insert("botp_tabledefine", "id", 1L, "entityNumber", "wf_testorder");
		insert("botp_tabledefine", "id", 2L, "entityNumber", "gl_voucher");
		insert("botp_billtracker", "sTableId", 1L, "sBillId", linked, "tTableId", 2L, "tBillId", other);
		startOverRelation("botp", "{'relationType':'queryBotpTargetBills','targetBillRage':'gl_voucher'}", "gl_voucher", linked);
		assertEquals("gl_voucher:" + other, lastTaskBill());

		long same = insert("wf_testorder", "billno", "B3");
		// The original relation keeps the same bill when the task's entity matches the source.
		startOverRelation("original", "{'relationType':'original'}", "wf_testorder", same);
		assertEquals("wf_testorder:" + same, lastTaskBill());
		// With the original relation but an audit task on gl_voucher, the bill calculation fails.
		// The start job then errors with WFBillCalcException and no execution remains for B4.
		JobEntity failed = startOverRelation("differs", "{'relationType':'original'}", "gl_voucher", insert("wf_testorder", "billno", "B4"));
		DynamicObject job = rows("wf_job", "state,exceptionMessage", "id", failed.getId()).get(0);
		assertEquals("errored", job.getString("state"));
		assertTrue(job.getString("exceptionMessage").contains("WFBillCalcException"));
		assertNull(execution(Long.parseLong(failed.getBusinessKey())));
	}
}
