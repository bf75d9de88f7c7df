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
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.TaskWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.testing.EngineTestSupport;

public class WithdrawTest {

	private static final String START = "StartSignalEvent1";
	private long def;
	private long abandonable;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		String[] nodes = { START + ":StartSignalEvent", "UserTask1:UserTask", "UserTask2:UserTask", "CallActivity1:CallActivity", "End:EndNoneEvent" };
		def = deploy(model("{'processType':'AuditFlow'}", nodes));
		abandonable = deploy(model("{'processType':'AuditFlow','withdrawProcInAuditing':true}", nodes));
	}

	@AfterEach
	void switchesOff() {
		System.clearProperty("wf.supportStrongControl");
		System.clearProperty("wf.allowBillUnsubmitAfterUserNode");
	}

	/** A running AuditFlow of the bill, called by the parent process (0: none); a later id is a later process. */
	private static void process(long id, long parent, long def, String bill, String suspension) {
		insert("wf_execution", "id", id, "processInstanceId", id, "processDefinitionId", def, "processType", "AuditFlow", "businessKey", bill,
				"superExecutionId", parent, "suspensionState", suspension, "scope", true);
		insert("wf_hiprocinst", "id", id, "processInstanceId", id, "processDefinitionId", def, "superProcessInstanceId", parent, "businessKey", bill,
				"processType", "AuditFlow", "createDate", new Date(id * 1000));
	}

	/** The process went from a node (its activity instance) to a task at the next node: the current user activity record. */
	private static void reach(long procInstId, String from, long fromActInst, String node) {
		long task = insert("wf_task", "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", node);
		insert("wf_hitaskinst", "id", task, "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", node, "category", "UserTask");
		insert("wf_participant", "taskId", task, "processInstanceId", procInstId, "userId", 1L);
		long actInst = insert("wf_hiactinst", "activityId", node, "activityType", "UserTask", "processInstanceId", procInstId, "taskId", task);
		insert("wf_hiuseractinst", "proInstId", procInstId, "lastUserNodeActId", from, "lastNodeActinstId", fromActInst, "lastNodeName", text(from, from),
				"currentActId", node, "currentActinstId", actInst);
	}

	/** A handled UserTask1 task of the process; gives its activity instance. */
	private static long handled(long procInstId, long taskId, String category) {
		insert("wf_hitaskinst", "id", taskId, "processInstanceId", procInstId, "executionId", procInstId, "taskDefinitionKey", "UserTask1",
				"name", text("提交", "Submit"), "category", category, "endTime", new Date());
		insert("wf_hiparticipant", "taskId", taskId, "processInstanceId", procInstId, "userId", 7L);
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
		return hi.getDate("endTime") == null ? "running" : hi.getString("endType") + "/" + hi.getString("deleteReason");
	}

	private static boolean hasRuntime(long procInstId) {
		return QueryServiceHelper.exists("wf_execution", new QFilter[] { eq("processInstanceId", procInstId) })
				|| QueryServiceHelper.exists("wf_task", new QFilter[] { eq("processInstanceId", procInstId) });
	}

	private static String activity(long procInstId) {
		return row("wf_execution", "activityId", eq("id", procInstId)).getString("activityId");
	}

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
		process(1, 0, def, "b1", "1");
		reach(1, START, 0, "UserTask1");
		process(2, 0, def, "b2", "1");
		reach(2, "UserTask1", handled(2, 20, "UserTask"), "UserTask2");
		process(4, 0, def, "b4", "1");
		reach(4, "UserTask1", handled(4, 40, "UserTask"), "UserTask2");
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_timerjob (FID, FBUSINESSKEY, FHANDLERTYPE) VALUES (71, 'b7', 'address-process-event'),"
				+ " (72, 'b8', 'address-process-event'), (73, 'b7', 'async-continuation')", null);

		// nobody handled it: the process is deleted, its history ends as withdrawn at submission
		assertEquals("", unsubmit("b1", null));
		assertFalse(hasRuntime(1));
		assertEquals("20/billUnsubmit", ended(1));
		assertNotNull(row("wf_hiuseractinst", "endTime", eq("proInstId", 1L)).getDate("endTime"));
		assertNotNull(row("wf_hitaskinst", "endTime", eq("processInstanceId", 1L)).getDate("endTime"));

		// withdrawType abandon ends even a handled process, as abandoned
		assertEquals("", unsubmit("b2", "abandon"));
		assertFalse(hasRuntime(2));
		assertEquals("60/billUnsubmit", ended(2));

		// re-submitted after a reject to its submit task: back to that task
		assertEquals("撤回失败，原因:流程已经审批，不能撤回。", unsubmit("b4", null));
		System.setProperty("wf.allowBillUnsubmitAfterUserNode", "true");
		assertEquals("", unsubmit("b4", null));
		assertEquals("UserTask1", row("wf_task", "taskDefinitionKey", eq("id", 40L)).getString("taskDefinitionKey"));
		assertTrue(QueryServiceHelper.exists("wf_participant", new QFilter[] { eq("taskId", 40L), eq("userId", 7L) }));
		assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[] { eq("taskDefinitionKey", "UserTask2") }));
		assertNull(row("wf_hitaskinst", "endTime", eq("id", 40L)).getDate("endTime"));
		assertEquals("UserTask1", activity(4));
		assertEquals("running", ended(4));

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
		process(3, 0, def, "b3", "1");
		reach(3, START, 0, "UserTask1");
		process(5, 0, def, "b5", "1");
		reach(5, START, 0, "CallActivity1");
		process(6, 5, def, "b5", "1");
		reach(6, START, 0, "UserTask1");

		assertEquals("", unsubmit("b3", null));
		assertEquals(START, activity(3));
		assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[] { eq("processInstanceId", 3L) }));
		assertNotNull(row("wf_hitaskinst", "endTime", eq("processInstanceId", 3L)).getDate("endTime"));
		assertEquals("running", ended(3));

		// the bill's latest process is the sub-process: it is deleted, then its parent kept at the submit node
		assertEquals("", unsubmit("b5", null));
		assertFalse(hasRuntime(6));
		assertEquals("20/billUnsubmit", ended(6));
		assertEquals(START, activity(5));
		assertEquals("running", ended(5));
	}

	private static String withdrawExecution(long executionId, List<String> events) {
		WfWithdrawExecutionCmd cmd = new WfWithdrawExecutionCmd(executionId, 1L);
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
		process(11, 0, def, "b11", "1");
		reach(11, START, 0, "CallActivity1");
		process(12, 11, def, "b12", "1");
		reach(12, START, 0, "UserTask1");
		process(13, 0, abandonable, "b13", "1");
		reach(13, "UserTask1", handled(13, 130, "UserTask"), "CallActivity1");
		process(14, 13, def, "b14", "1");
		reach(14, "UserTask1", handled(14, 140, "UserTask"), "UserTask2");
		process(15, 0, def, "b15", "1");
		reach(15, START, 0, "UserTask1");

		List<String> events = new ArrayList<>();
		assertEquals("", withdrawExecution(11, events));
		assertEquals(Arrays.asList("initData:executionWithdraw", "validate:executionWithdraw", "withdrawOver:executionWithdraw"), events);
		assertEquals("20/billUnsubmit", ended(12));
		assertEquals("20/executionWithdraw", ended(11));
		assertFalse(hasRuntime(11) || hasRuntime(12));

		// handled, and the model allows withdrawing while auditing: abandoned, with the sub-process
		assertEquals("", withdrawExecution(13, new ArrayList<>()));
		assertEquals("60/executionWithdraw", ended(13));
		assertEquals("90/executionWithdraw", ended(14));
		assertFalse(hasRuntime(13) || hasRuntime(14));

		System.setProperty("wf.supportStrongControl", "true");
		assertEquals("", withdrawExecution(15, new ArrayList<>()));
		assertEquals(START, activity(15));
		assertEquals("running", ended(15));
	}

	@Test
	void executionWithdrawRefusesWithTheValidatorsMessage() {
		process(16, 0, def, "b16", "2");
		reach(16, START, 0, "UserTask1");
		process(17, 0, def, "b17", "1");
		reach(17, "UserTask1", handled(17, 170, "UserTask"), "UserTask2");
		process(18, 0, def, "b18", "1");
		reach(18, START, 0, "CallActivity1");
		process(19, 18, def, "b19", "1");
		insert("wf_hiuseractinst", "proInstId", 19L, "lastUserNodeActId", START, "currentActId", "UserTask1", "endTime", new Date());

		List<String> events = new ArrayList<>();
		assertEquals("撤回失败，原因：当前流程已挂起，不能撤回。", withdrawExecution(16, events));
		assertEquals(Collections.singletonList("initData:executionWithdraw"), events);
		assertEquals("撤回失败，原因：流程已经审批，不能撤回。", withdrawExecution(17, events));
		assertEquals("撤回失败，原因：存在子流程且子流程已经审批。", withdrawExecution(18, events));
		assertTrue(hasRuntime(16) && hasRuntime(17) && hasRuntime(18) && hasRuntime(19));
	}

	/** Validates the withdraw of the handled task, with the process's current records; gives the refusal, "" when allowed. */
	private static String validateTaskWithdraw(long hiTaskId, long procInstId, AbstractWithdrawCmd cmd) {
		return EngineTestSupport.run(cc -> {
			TaskWithdrawValidator validator = new TaskWithdrawValidator(cc.getHistoricTaskInstanceEntityManager().findById(hiTaskId),
					cc.getExecutionEntityManager().findById(procInstId), new ArrayList<>(cc.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId)), cmd);
			try {
				WithdrawValidateRet ret = validator.validate(cc);
				return ret.isSuccess() ? "" : ret.getErrorInfo();
			} catch (KDException e) {
				return e.getMessage();
			}
		});
	}

	@Test
	void taskWithdrawValidatorAllowsUntouchedNextTasksAndRefusesTheCasesItChecks() {
		process(21, 0, def, "b21", "1");
		reach(21, "UserTask1", handled(21, 210, "UserTask"), "UserTask2");
		process(22, 0, def, "b22", "1");
		reach(22, "UserTask1", handled(22, 220, "UserTask"), "UserTask2");
		insert("wf_hiuseractinst", "proInstId", 22L, "lastUserNodeActId", "UserTask1", "lastNodeName", text("提交", "Submit"), "currentActId", "UserTask2",
				"endType", "jump");
		process(23, 0, def, "b23", "1");
		reach(23, "UserTask1", handled(23, 230, "UserTask"), "CallActivity1");
		process(24, 23, def, "b24", "1");
		insert("wf_hiuseractinst", "proInstId", 24L, "lastUserNodeActId", START, "currentActId", "UserTask1", "endTime", new Date());
		process(25, 0, def, "b25", "1");
		reach(25, "UserTask1", handled(25, 250, "YunzhijiaTask"), "UserTask2");
		process(26, 0, def, "b26", "1");
		reach(26, "UserTask1", handled(26, 260, "UserTask"), "UserTask2");
		insert("wf_task", "id", 260L, "processInstanceId", 26L, "taskDefinitionKey", "UserTask1");

		WfWithdrawExecutionCmd cmd = new WfWithdrawExecutionCmd(21L, 1L);
		assertEquals("", validateTaskWithdraw(210, 21, cmd));
		assertTrue(cmd.isApproved());
		assertEquals("撤回失败，原因：提交的后续节点已经被处理。", validateTaskWithdraw(220, 22, cmd));
		assertEquals("撤回失败，原因：存在子流程且子流程已经审批。", validateTaskWithdraw(230, 23, cmd));
		assertEquals(Collections.singletonList(24L), cmd.getSubProcInstIds());
		assertEquals("会审节点不能撤回。", validateTaskWithdraw(250, 25, cmd));
		assertEquals("", validateTaskWithdraw(260, 26, cmd));
		System.setProperty("wf.supportStrongControl", "true");
		assertEquals("人工节点不能撤回。", validateTaskWithdraw(260, 26, cmd));
	}
}
