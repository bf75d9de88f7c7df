/*
 * Tests the three ways a bill's audit flow is withdrawn: unsubmitting the bill, withdrawing an
 * execution, and validating a task withdraw. Each test gets a fresh engine with three deployed
 * definitions. Two bare models differ only by withdrawProcInAuditing, and one runnable Audit flow
 * is bound to the wf_testorder "submit" operation. Processes are either really run through the
 * engine (submitted) or assembled by inserting runtime and history rows directly (process, reach,
 * handled). Commands go through EngineTestSupport.run, and outcomes are read back from the rows.
 * The system properties wf.supportStrongControl and wf.allowBillUnsubmitAfterUserNode switch
 * behaviours on and are cleared after every test.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import static kd.bos.workflow.testing.TestRows.deploy;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.TaskWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;

public class WithdrawTest {

	/**
	 * Id of the start node in every model here; reach uses it as the "from" node for a process
	 * just submitted, and tests expect it as the current activity after a strong-control withdraw.
	 */
	private static final String START = "StartSignalEvent1";
	/**
	 * Bare definition without withdrawProcInAuditing; the hand-built processes use it.
	 */
	private long def;
	/**
	 * Same nodes as def but with withdrawProcInAuditing true, so a handled process of it is
	 * abandoned instead of refused (process 13).
	 */
	private long abandonable;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		// Nodes as "id:type"; CallActivity1 gives reach a node at which a parent process can wait
		// while its sub-process runs.
		String[] nodes = { START + ":StartSignalEvent", "UserTask1:UserTask", "UserTask2:UserTask", "CallActivity1:CallActivity", "End:EndNoneEvent" };
		def = deploy(model("{'processType':'AuditFlow'}", nodes));
		abandonable = deploy(model("{'processType':'AuditFlow','withdrawProcInAuditing':true}", nodes));
		// User 11 is a participant of both UserTask1 and UserTask2, so submitted() can approve
		// twice as user 11; UserTask1 also lists 12, which the unsubmit test expects back on the
		// restored task.
		ProcessRuns.deploy(model("{'processType':'AuditFlow','name':'Audit'}", START + ":StartSignalEvent",
				"UserTask1:UserTask:{'name':'UserTask1','participants':[11,12]}", "UserTask2:UserTask:{'name':'UserTask2','participants':[11,13]}",
				"UserTask3:UserTask:{'name':'UserTask3','participants':[14]}", "End:EndNoneEvent"), "wf_testorder", "submit");
	}

	/**
	 * A bill submitted through the engine, whose process then had its first user tasks approved
	 * (0: it waits at UserTask1, 1: at UserTask2, 2: at UserTask3); gives its process instance.
	 */
	private static long submitted(int approvals) {
		// Two bills with the same approval count get the same billno, but their ids, and so their
		// business keys, differ.
		long bill = insert("wf_testorder", "billno", "B" + approvals);
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		for (int i = 0; i < approvals; i++) {
			// Each consent by user 11 moves the process one user node on, starting from UserTask1.
			ProcessRuns.complete(bill, 11L, "consent");
		}
		// The engine stores the bill id as a string businessKey; bill() reads it back from the
		// same history row.
		return row("wf_hiprocinst", "id", eq("businessKey", String.valueOf(bill))).getLong("id");
	}

	private static String bill(long procInstId) {
		return row("wf_hiprocinst", "businessKey", eq("id", procInstId)).getString("businessKey");
	}

	/** The engine's task of the process at the node. */
	private static long task(long procInstId, String node) {
		return row("wf_hitaskinst", "id", eq("processInstanceId", procInstId), eq("taskDefinitionKey", node)).getLong("id");
	}

	@AfterEach
	void switchesOff() {
		System.clearProperty("wf.supportStrongControl");
		System.clearProperty("wf.allowBillUnsubmitAfterUserNode");
	}

	/** A running AuditFlow of the bill, called by the parent process (0: none); a later id is a later process. */
	private static void process(long id, long parent, long def, String bill, String suspension) {
		// The execution row doubles as the process instance (id equals processInstanceId); tests
		// pass "1" as suspension and "2" for the process that must be refused as suspended.
		insert("wf_execution", "id", id, "processInstanceId", id, "processDefinitionId", def, "processType", "AuditFlow", "businessKey", bill,
				"superExecutionId", parent, "suspensionState", suspension, "scope", true);
		// createDate is id seconds after the epoch, so ids order processes in time: process 6
		// (6000 ms) is later than 5 (5000 ms), which makes 6 the bill's latest process for
		// unsubmit.
		insert("wf_hiprocinst", "id", id, "processInstanceId", id, "processDefinitionId", def, "superProcessInstanceId", parent, "businessKey", bill,
				"processType", "AuditFlow", "createDate", new Date(id * 1000));
	}

	/** The process went from a node (its activity instance) to a task at the next node: the current user activity record. */
	private static void reach(long procInstId, String from, long fromActInst, String node) {
		// The generated runtime task id is reused as the history task id, so both tables describe
		// one task.
		long task = insert("wf_task", "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", node);
		insert("wf_hitaskinst", "id", task, "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", node, "category", "UserTask");
		insert("wf_participant", "taskId", task, "processInstanceId", procInstId, "userId", 1L);
		long actInst = insert("wf_hiactinst", "activityId", node, "activityType", "UserTask", "processInstanceId", procInstId, "taskId", task);
		// lastNodeActinstId links this record to the activity instance it came from (0 when coming
		// from the start); validateTaskWithdraw finds the records that went on from a handled task
		// by that column.
		insert("wf_hiuseractinst", "proInstId", procInstId, "lastUserNodeActId", from, "lastNodeActinstId", fromActInst, "lastNodeName", text(from, from),
				"currentActId", node, "currentActinstId", actInst);
	}

	/** A handled UserTask1 task of the process; gives its activity instance. */
	private static long handled(long procInstId, long taskId, String category) {
		// endTime is set, so the task counts as handled; the category is a parameter because the
		// validator treats categories differently.
		insert("wf_hitaskinst", "id", taskId, "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", "UserTask1",
				"name", text("提交", "Submit"), "category", category, "endTime", new Date());
		insert("wf_hiparticipant", "taskId", taskId, "processInstanceId", procInstId, "userId", 7L);
		// The activity instance id is what reach takes as fromActInst to chain the next node's
		// record back to this task.
		return insert("wf_hiactinst", "activityId", "UserTask1", "activityType", "UserTask", "processInstanceId", procInstId, "taskId", taskId);
	}

	private static DynamicObject row(String entity, String fields, QFilter... filters) {
		return QueryServiceHelper.queryOne(entity, fields, filters);
	}

	private static QFilter eq(String property, Object value) {
		return new QFilter(property, "=", value);
	}

	/** How the process's history ended: "endType/deleteReason", or "running". */
	private static String ended(long procInstId) {
		DynamicObject hi = row("wf_hiprocinst", "endType,deleteReason,endTime", eq("id", procInstId));
		// A missing endTime means still running whatever endType holds; otherwise e.g. endType 20
		// with reason billUnsubmit gives "20/billUnsubmit".
		return hi.getDate("endTime") == null ? "running" : hi.getString("endType") + "/" + hi.getString("deleteReason");
	}

	private static boolean hasRuntime(long procInstId) {
		// Either a leftover execution or a leftover task counts as runtime.
		return QueryServiceHelper.exists("wf_execution", new QFilter[] { eq("processInstanceId", procInstId) })
				|| QueryServiceHelper.exists("wf_task", new QFilter[] { eq("processInstanceId", procInstId) });
	}

	private static String activity(long procInstId) {
		return row("wf_execution", "activityId", eq("id", procInstId)).getString("activityId");
	}

	/**
	 * Gives "" on success or the KDException message, so refusals can be compared as text; a null
	 * withdrawType takes the command's default path.
	 */
	private static String unsubmit(String bill, String withdrawType) {
		Map<String, Object> param = new HashMap<>();
		param.put(UnsubmitBillDealProcessCmd.PARAM_WITHDRAWTYPE, withdrawType);
		try {
			EngineTestSupport.run(new UnsubmitBillDealProcessCmd(bill, param));
			return "";
		} catch (KDException e) {
			return e.getMessage();
		}
	}

	@Test
	void unsubmitWithdrawsTheBillsAuditFlowAsItsTypeSays() {
		long waiting = submitted(0);
		long approved = submitted(1);
		long abandoned = submitted(1);
		// Jobs 71 and 73 belong to b7 and 72 to b8; only 71 both matches b7 and has the
		// address-process-event handler, so after unsubmitting b7 only 72 and 73 remain.
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_timerjob (FID, FBUSINESSKEY, FHANDLERTYPE) VALUES (71, 'b7', 'address-process-event'),"
				+ " (72, 'b8', 'address-process-event'), (73, 'b7', 'async-continuation')", null);

		// nobody handled it: the process is deleted, its history ends as withdrawn at submission
		assertEquals("", unsubmit(bill(waiting), null));
		assertFalse(hasRuntime(waiting));
		assertEquals("20/billUnsubmit", ended(waiting));
		assertNotNull(row("wf_hiuseractinst", "endTime", eq("proInstId", waiting)).getDate("endTime"));
		assertNotNull(row("wf_hitaskinst", "endTime", eq("processInstanceId", waiting)).getDate("endTime"));

		// UserTask1 was approved: refused, unless unsubmitting after a user node is allowed, which takes it back to that task
		assertEquals("撤回失败，原因:流程已经审批，不能撤回。", unsubmit(bill(approved), null));
		assertEquals("running", ended(approved));
		// The same bill is unsubmitted a second time once this property is set.
		System.setProperty("wf.allowBillUnsubmitAfterUserNode", "true");
		assertEquals("", unsubmit(bill(approved), null));
		long submitTask = task(approved, "UserTask1");
		assertEquals("UserTask1", row("wf_task", "taskDefinitionKey", eq("id", submitTask)).getString("taskDefinitionKey"));
		// The restored task gets user 12 again, from UserTask1's participants in the model.
		assertTrue(QueryServiceHelper.exists("wf_participant", new QFilter[] { eq("taskId", submitTask), eq("userId", 12L) }));
		assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[] { eq("processInstanceId", approved), eq("taskDefinitionKey", "UserTask2") }));
		assertNull(row("wf_hitaskinst", "endTime", eq("id", submitTask)).getDate("endTime"));
		assertEquals("UserTask1", activity(approved));
		assertEquals("running", ended(approved));

		// withdrawType abandon ends even a handled process, as abandoned
		assertEquals("", unsubmit(bill(abandoned), "abandon"));
		assertFalse(hasRuntime(abandoned));
		assertEquals("60/billUnsubmit", ended(abandoned));

		// no audit flow runs for the bill: its waiting address-process job goes
		assertEquals("", unsubmit("b7", null));
		assertEquals(Arrays.asList(72L, 73L), DB.query(DBRoute.workflow, "SELECT FID FROM t_wf_timerjob ORDER BY FID", rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		}));
	}

	@Test
	void unsubmitUnderStrongControlKeepsTheSubmitNodeAndHandlesASubProcessFirst() {
		System.setProperty("wf.supportStrongControl", "true");
		long waiting = submitted(0);
		// Process 5 waits at CallActivity1 and its sub-process 6 at UserTask1, both for bill b5; 6
		// has the later createDate.
		process(5, 0, def, "b5", "1");
		reach(5, START, 0, "CallActivity1");
		process(6, 5, def, "b5", "1");
		reach(6, START, 0, "UserTask1");

		assertEquals("", unsubmit(bill(waiting), null));
		// Under strong control the process is moved back to the start node with its tasks removed,
		// while its history stays open.
		assertEquals(START, activity(waiting));
		assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[] { eq("processInstanceId", waiting) }));
		assertNotNull(row("wf_hitaskinst", "endTime", eq("processInstanceId", waiting)).getDate("endTime"));
		assertEquals("running", ended(waiting));

		// the bill's latest process is the sub-process: it is deleted, then its parent kept at the submit node
		assertEquals("", unsubmit("b5", null));
		assertFalse(hasRuntime(6));
		assertEquals("20/billUnsubmit", ended(6));
		assertEquals(START, activity(5));
		assertEquals("running", ended(5));
	}

	private static String withdrawExecution(long executionId, List<String> events) {
		WfWithdrawExecutionCmd cmd = new WfWithdrawExecutionCmd(executionId, 1L);
		// Each dispatched event is recorded as "event:scene" so the test can check the order of
		// the command's phases.
		cmd.withdrawContext.getDispatcher().addListener((event, context, arg) -> events.add(event + ":" + context.getScene()));
		try {
			EngineTestSupport.run(cmd);
			return "";
		} catch (KDException e) {
			return e.getMessage();
		}
	}

	@Test
	void executionWithdrawDeletesSubProcessesThenAbandonsKeepsOrDeletesTheProcess() {
		// Process 11 calls sub-process 12 and nobody has handled either; 13 (abandonable) calls
		// 14, and both had UserTask1 handled.
		process(11, 0, def, "b11", "1");
		reach(11, START, 0, "CallActivity1");
		process(12, 11, def, "b12", "1");
		reach(12, START, 0, "UserTask1");
		process(13, 0, abandonable, "b13", "1");
		reach(13, "UserTask1", handled(13, 130, "UserTask"), "CallActivity1");
		process(14, 13, def, "b14", "1");
		reach(14, "UserTask1", handled(14, 140, "UserTask"), "UserTask2");
		long waiting = submitted(0);
		long kept = submitted(0);

		List<String> events = new ArrayList<>();
		assertEquals("", withdrawExecution(11, events));
		// A successful withdraw dispatches initData, validate and withdrawOver, in that order.
		assertEquals(Arrays.asList("initData:executionWithdraw", "validate:executionWithdraw", "withdrawOver:executionWithdraw"), events);
		// The sub-process ends with reason billUnsubmit while the withdrawn process ends with
		// executionWithdraw.
		assertEquals("20/billUnsubmit", ended(12));
		assertEquals("20/executionWithdraw", ended(11));
		assertFalse(hasRuntime(11) || hasRuntime(12));

		// handled, and the model allows withdrawing while auditing: abandoned, with the sub-process
		assertEquals("", withdrawExecution(13, new ArrayList<>()));
		assertEquals("60/executionWithdraw", ended(13));
		// The sub-process of the abandoned process ends with endType 90.
		assertEquals("90/executionWithdraw", ended(14));
		assertFalse(hasRuntime(13) || hasRuntime(14));

		// the engine's process that nobody handled yet: deleted, or kept at the submit node under strong control
		assertEquals("", withdrawExecution(waiting, new ArrayList<>()));
		assertEquals("20/executionWithdraw", ended(waiting));
		assertFalse(hasRuntime(waiting));
		// Set only before the second withdraw, so the first (waiting) is deleted and the second
		// (kept) is moved back to the start.
		System.setProperty("wf.supportStrongControl", "true");
		assertEquals("", withdrawExecution(kept, new ArrayList<>()));
		assertEquals(START, activity(kept));
		assertEquals("running", ended(kept));
	}

	@Test
	void executionWithdrawEndsANoCodeProcessInTheNoCodeStorage() {
		// A NoCodeFlow run keeps its history in the _nocode tables, which this test reads.
		ProcessRuns.deploy(model("{'processType':'NoCodeFlow'}", START + ":StartSignalEvent", "UserTask1:UserTask:{'participants':[11]}", "End:EndNoneEvent"),
				"wf_testorder", "ncsubmit");
		String bill = String.valueOf(insert("wf_testorder", "billno", "N1"));
		ProcessRuns.start("wf_testorder", Long.parseLong(bill), "ncsubmit", null);
		long procInstId = row("wf_hiprocinst_nocode", "id", eq("businessKey", bill)).getLong("id");

		assertEquals("", withdrawExecution(procInstId, new ArrayList<>()));
		assertFalse(hasRuntime(procInstId));
		assertNotNull(row("wf_hitaskinst_nocode", "endTime", eq("processInstanceId", procInstId)).getDate("endTime"));
		BizProcessStatus status = EngineTestSupport.run(new NoCodeFlowGetBizProcessStatusCmd(new String[] { bill })).get(bill).get(0);
		// Status code and status name joined with a space.
		assertEquals("20 提交撤回结束", status.getProcessStatus() + " " + status.getProcessStatusName());
	}

	@Test
	void executionWithdrawRefusesWithTheValidatorsMessage() {
		// Suspension "2" is what makes the validator refuse with the suspended message.
		process(16, 0, def, "b16", "2");
		reach(16, START, 0, "UserTask1");
		long approved = submitted(1);
		process(18, 0, def, "b18", "1");
		reach(18, START, 0, "CallActivity1");
		process(19, 18, def, "b19", "1");
		// Sub-process 19 has only an ended user activity record, which is enough for its parent 18
		// to be refused.
		insert("wf_hiuseractinst", "proInstId", 19L, "lastUserNodeActId", START, "currentActId", "UserTask1", "endTime", new Date());

		List<String> events = new ArrayList<>();
		assertEquals("撤回失败，原因：当前流程已挂起，不能撤回。", withdrawExecution(16, events));
		// A refusal stops the command after initData, before validate is dispatched.
		assertEquals(Collections.singletonList("initData:executionWithdraw"), events);
		assertEquals("撤回失败，原因：流程已经审批，不能撤回。", withdrawExecution(approved, events));
		assertEquals("撤回失败，原因：存在子流程且子流程已经审批。", withdrawExecution(18, events));
		// None of the refusals removed any runtime rows.
		assertTrue(hasRuntime(16) && hasRuntime(approved) && hasRuntime(18) && hasRuntime(19));
	}

	/** Validates the withdraw of the handled task, with the user activity records that went on from its node; gives the refusal, "" when allowed. */
	private static String validateTaskWithdraw(long hiTaskId, long procInstId, AbstractWithdrawCmd cmd) {
		return EngineTestSupport.run(cc -> {
			// The handled task's activity instance; user activity records with it as
			// lastNodeActinstId are the steps taken after that task.
			long actInstId = row("wf_hiactinst", "id", eq("taskId", hiTaskId)).getLong("id");
			// The validator takes the history task, the process's execution (its id equals the
			// process instance id), those records and the command; one cmd is shared across calls,
			// so what a call sets on it is read afterwards.
			TaskWithdrawValidator validator = new TaskWithdrawValidator(cc.getHistoricTaskInstanceEntityManager().findById(hiTaskId),
					cc.getExecutionEntityManager().findById(procInstId),
					new ArrayList<>(cc.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[] { eq("lastNodeActinstId", actInstId) })), cmd);
			try {
				WithdrawValidateRet ret = validator.validate(cc);
				// A non-success result gives its error info, and a thrown KDException gives its
				// message.
				return ret.isSuccess() ? "" : ret.getErrorInfo();
			} catch (KDException e) {
				return e.getMessage();
			}
		});
	}

	@Test
	void taskWithdrawValidatorAllowsUntouchedNextTasksAndRefusesTheCasesItChecks() {
		// approved waits untouched at UserTask2; goneOn has had UserTask2 handled as well.
		long approved = submitted(1);
		long goneOn = submitted(2);
		process(22, 0, def, "b22", "1");
		long jumped = handled(22, 220, "UserTask");
		reach(22, "UserTask1", jumped, "UserTask2");
		// A second record from the same handled task, ended as a jump, makes 22 refused although
		// its normal next task is untouched.
		insert("wf_hiuseractinst", "proInstId", 22L, "lastUserNodeActId", "UserTask1", "lastNodeActinstId", jumped, "lastNodeName", text("提交", "Submit"),
				"currentActId", "UserTask2", "endType", "jump");
		process(23, 0, def, "b23", "1");
		reach(23, "UserTask1", handled(23, 230, "UserTask"), "CallActivity1");
		process(24, 23, def, "b24", "1");
		// As in the execution test, an ended record of sub-process 24 makes its parent 23 refused.
		insert("wf_hiuseractinst", "proInstId", 24L, "lastUserNodeActId", START, "currentActId", "UserTask1", "endTime", new Date());
		process(25, 0, def, "b25", "1");
		// Differs from 26 only by the handled task's category, and is refused.
		reach(25, "UserTask1", handled(25, 250, "YunzhijiaTask"), "UserTask2");
		process(26, 0, def, "b26", "1");
		reach(26, "UserTask1", handled(26, 260, "UserTask"), "UserTask2");
		// Gives 26 a runtime task with the handled task's id; it is allowed until strong control
		// is switched on.
		insert("wf_task", "id", 260L, "processInstanceId", 26L, "taskDefinitionKey", "UserTask1");

		WfWithdrawExecutionCmd cmd = new WfWithdrawExecutionCmd(approved, 1L);
		assertEquals("", validateTaskWithdraw(task(approved, "UserTask1"), approved, cmd));
		// A successful validation marks the command as approved.
		assertTrue(cmd.isApproved());
		assertEquals("撤回失败，原因：UserTask1的后续节点已经被处理。", validateTaskWithdraw(task(goneOn, "UserTask1"), goneOn, cmd));
		// The message names the node by its lastNodeName text rather than its id.
		assertEquals("撤回失败，原因：提交的后续节点已经被处理。", validateTaskWithdraw(220, 22, cmd));
		assertEquals("撤回失败，原因：存在子流程且子流程已经审批。", validateTaskWithdraw(230, 23, cmd));
		// Validating 23 recorded the sub-process 24 on the shared command.
		assertEquals(Collections.singletonList(24L), cmd.getSubProcInstIds());
		assertEquals("会审节点不能撤回。", validateTaskWithdraw(250, 25, cmd));
		assertEquals("", validateTaskWithdraw(260, 26, cmd));
		// a task of a later node, handed no user activity records
		assertEquals("该节点不能撤回（后续已经被处理或流程已经进入边界）。", EngineTestSupport.run(cc -> new TaskWithdrawValidator(
				cc.getHistoricTaskInstanceEntityManager().findById(task(goneOn, "UserTask2")), cc.getExecutionEntityManager().findById(goneOn),
				new ArrayList<>(), cmd).validate(cc).getErrorInfo()));
		System.setProperty("wf.supportStrongControl", "true");
		assertEquals("人工节点不能撤回。", validateTaskWithdraw(260, 26, cmd));
	}
}
