/*
 * Tests CanWithdrawTaskCmd, which sorts bills into lists keyed notInProcess, wfCanWithdraw,
 * wfCanWithdrawByAbandonProc, notWithdrawCause and withdrawDeleteBizJobIds. The first test writes
 * execution, variable, task and job rows by hand to reach each branch. The second runs real
 * processes through ProcessRuns. The cache of executing business keys per entity gates the lookup:
 * while it holds nothing for the entity, every bill is reported as not in a process.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.testing.TestRows.deploy;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.delegate.WithdrawListener;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;

public class CanWithdrawTaskCmdTest {

	/** A withdraw listener that refuses every task. */
	public static class Refuse implements WithdrawListener {
		@Override
		public boolean canWithdraw(TaskEntity task) {
			return false;
		}
	}

	/**
	 * Builds bills of an ad hoc type named after the entity, each carrying only its id.
	 */
	private static DynamicObject[] bills(String entity, long... ids) {
		DynamicObjectType type = new DynamicObjectType(entity, "t_" + entity, "wf", Collections.singletonList(new LongProp("id", "FID")));
		DynamicObject[] bills = new DynamicObject[ids.length];
		for (int i = 0; i < ids.length; i++) {
			bills[i] = new DynamicObject(type);
			bills[i].set("id", ids[i]);
		}
		return bills;
	}

	/** A running process instance of the bill; lastUserDealNode null leaves the variable out. */
	private static void process(long procInstId, long superExec, long procDefId, String type, String bill, String suspension, String lastUserDealNode) {
		// Using procInstId as both id and instance id makes the row a process's own execution. A
		// non-zero superExec links it under a parent process's execution.
		insert("wf_execution", "id", procInstId, "processInstanceId", procInstId, "processDefinitionId", procDefId, "processType", type,
				"businessKey", bill, "superExecutionId", superExec, "suspensionState", suspension, "scope", true);
		if (lastUserDealNode != null) {
			insert("wf_hivarinst", "processInstanceId", procInstId, "name", "lastUserDealNode", "textValue", lastUserDealNode);
		}
	}

	@Test
	void sortsBillsByTheirProcesses() {
		EngineTestSupport.startFreshEngine();
		// A new entity name on each run keeps the executing-key cache empty for it until this test
		// fills it.
		String entity = "cw_bill_" + System.nanoTime();
		long audit = deploy(model("{'processType':'AuditFlow','withdrawProcInAuditing':true}", "Start:StartSignalEvent", "UserTask1:UserTask", "End:EndNoneEvent"));
		long guarded = deploy(model("{'processType':'AuditFlow'}", "Start:StartSignalEvent",
				"UserTask1:UserTask:{'withdrawListeners':['" + Refuse.class.getName() + "']}", "End:EndNoneEvent"));
		long bizFlow = deploy(model("{'processType':'BizFlow'}", "Start:StartSignalEvent", "End:EndNoneEvent"));
		// Bill 3 is suspended (state 2) and bill 4 runs only a BizFlow. Bill 5 runs an audit flow
		// that allows withdrawing while auditing. Bill 6 has a task whose listener refuses. Bill
		// 7's BizFlow has audit sub-process 107. Bills 1 and 2 have no execution.
		process(3, 0, audit, "AuditFlow", "3", "2", "UserTask1");
		process(4, 0, bizFlow, "BizFlow", "4", "1", "start");
		process(5, 0, audit, "AuditFlow", "5", "1", "UserTask1");
		process(6, 0, guarded, "AuditFlow", "6", "1", "startProcessInstance");
		insert("wf_task", "businessKey", "6", "processDefinitionId", guarded, "processInstanceId", 6L, "taskDefinitionKey", "UserTask1");
		process(7, 0, bizFlow, "BizFlow", "7", "1", null);
		process(107, 7, audit, "AuditFlow", "7", "1", "start");
		// A job record for bill 1 gives id 9001 in withdrawDeleteBizJobIds, even though bill 1
		// itself is not in a process.
		DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_jobrecord (FID BIGINT, FBUSINESSKEY VARCHAR(36))");
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_jobrecord (FID, FBUSINESSKEY) VALUES (9001, '1')", null);
		DynamicObject[] bills = bills(entity, 1, 2, 3, 4, 5, 6, 7);

		// nothing of the entity is executing: every bill is "not in a process", none is looked up
		Map<String, List<String>> ret = EngineTestSupport.run(new CanWithdrawTaskCmd(bills));
		assertEquals(Collections.singleton("notInProcess"), ret.keySet());
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), ret.get("notInProcess"));

		// Registering any key for the entity, here one without an execution, makes the command
		// look all the bills up.
		WfCacheHelper.putExecutingBusinesskeysByEntityNumber("2", entity);
		ret = EngineTestSupport.run(new CanWithdrawTaskCmd(bills));
		assertEquals(Arrays.asList("1", "2", "4"), ret.get("notInProcess"));
		assertEquals(Collections.singletonList("7"), ret.get("wfCanWithdraw"));
		assertEquals(Collections.singletonList("5"), ret.get("wfCanWithdrawByAbandonProc"));
		assertEquals(new HashSet<>(Arrays.asList("3_撤回失败：原因当前流程已挂起，不能撤回。", "6_撤回失败，原因：当前节点不允许撤回。")),
				new HashSet<>(ret.get("notWithdrawCause")));
		assertEquals(Collections.singletonList("9001"), ret.get("withdrawDeleteBizJobIds"));
	}

	@Test
	void sortsBillsByTheProcessesTheEngineRan() {
		EngineTestSupport.startFreshEngine();
		// Two approval steps, with user 11 on the first and user 12 on the second.
		ProcessRuns.deploy(model("{'processType':'AuditFlow'}", "Start:StartSignalEvent", "UserTask1:UserTask:{'participants':[11]}",
				"UserTask2:UserTask:{'participants':[12]}", "End:EndNoneEvent"), "wf_testorder", "submit");
		long waiting = insert("wf_testorder", "billno", "B1");
		long approved = insert("wf_testorder", "billno", "B2");
		long unsubmitted = insert("wf_testorder", "billno", "B3");
		ProcessRuns.start("wf_testorder", waiting, "submit", null);
		ProcessRuns.start("wf_testorder", approved, "submit", null);
		// User 11 approves B2's first step. B2 then has an approval behind it and lands in
		// notWithdrawCause, while B1 stays withdrawable and the never-started B3 is not in a
		// process.
		ProcessRuns.complete(approved, 11L, "consent");

		Map<String, List<String>> ret = EngineTestSupport.run(new CanWithdrawTaskCmd(
				BusinessDataServiceHelper.load(new Object[] { waiting, approved, unsubmitted }, EntityMetadataCache.getDataEntityType("wf_testorder"))));
		assertEquals(Collections.singletonList(String.valueOf(unsubmitted)), ret.get("notInProcess"));
		assertEquals(Collections.singletonList(String.valueOf(waiting)), ret.get("wfCanWithdraw"));
		assertEquals(Collections.singletonList(approved + "_撤回失败：当前流程已审批，不能撤回。"), ret.get("notWithdrawCause"));
	}
}
