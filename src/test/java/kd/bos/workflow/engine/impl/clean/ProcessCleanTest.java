/*
 * Tests the cleaning done for a process's bill when it ends, and a transfer configuration run
 * directly through CleanDataCalculator. Each test deploys an AuditFlow definition and builds
 * running-process rows by hand with process. It registers immediate cleaners as
 * wf_cleandynamicconfig rows with config, runs a command, and then inspects tables through exists,
 * count and ids. The compaction switch is a system property that one test sets and switchesOff
 * clears after every test.
 */
package kd.bos.workflow.engine.impl.clean;

import static kd.bos.workflow.testing.TestRows.deploy;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.testing.EngineTestSupport;

public class ProcessCleanTest {

	/**
	 * Definition id that the hand-built execution and history rows point to.
	 */
	private long def;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		def = deploy(model("{'processType':'AuditFlow'}", "StartSignalEvent1:StartSignalEvent", "UserTask1:UserTask", "End:EndNoneEvent"));
	}

	@AfterEach
	void switchesOff() {
		// Clears the property so that compaction stays off for later tests in the same JVM.
		System.clearProperty("wf.enableZipProcessData");
	}

	/** A running AuditFlow of the bill at its first user task, which nobody has handled; gives that task. */
	private long process(long id, String bill) {
		// The execution's id equals its process instance and root id, so it acts as the instance's
		// own scope execution, suspended state "1".
		insert("wf_execution", "id", id, "processInstanceId", id, "rootProcessInstanceId", id, "processDefinitionId", def, "processType", "AuditFlow",
				"businessKey", bill, "entityNumber", "bill", "suspensionState", "1", "scope", true);
		insert("wf_hiprocinst", "id", id, "processInstanceId", id, "processDefinitionId", def, "businessKey", bill, "entityNumber", "bill",
				"processType", "AuditFlow");
		// The generated task id is reused as the wf_hitaskinst id, so the runtime and history task
		// rows share one id.
		long task = insert("wf_task", "processInstanceId", id, "executionId", id, "taskDefinitionKey", "UserTask1");
		// text(...) gives multi-language values; their rows in the _L tables are what the
		// assertions count.
		insert("wf_hitaskinst", "id", task, "processInstanceId", id, "businessKey", bill, "name", text("审批", "Approve"), "category", "UserTask");
		insert("wf_hiparticipant", "taskId", task, "processInstanceId", id, "userId", 1L, "userNameFormat", text("张三", "Zhang"));
		// Start activity at step 1 and user task at step 2. wf_hiuseractinst then records the
		// start as the last node and UserTask1 as the current one.
		long start = insert("wf_hiactinst", "activityId", "StartSignalEvent1", "activityType", "StartSignalEvent", "processInstanceId", id,
				"businessKey", bill, "entityNumber", "bill", "step", 1);
		long actInst = insert("wf_hiactinst", "activityId", "UserTask1", "activityType", "UserTask", "processInstanceId", id, "taskId", task,
				"businessKey", bill, "entityNumber", "bill", "step", 2);
		insert("wf_hiuseractinst", "proInstId", id, "lastUserNodeActId", "StartSignalEvent1", "lastNodeActinstId", start,
				"lastNodeName", text("开始", "Start"), "currentActId", "UserTask1", "currentActinstId", actInst);
		return task;
	}

	/**
	 * Every row gets cleanMode "immediate"; `more` appends extra property pairs. For example,
	 * adding "transferEntity","x" gives 14 values after the 12 fixed ones.
	 */
	private static void config(String cleaner, String entity, String cleanIndex, String disposal, String relaConfig, Object... more) {
		Object[] pairs = { "cleanMode", "immediate", "cleaner", cleaner, "entityNumber", entity, "cleanIndex", cleanIndex, "disposalType", disposal,
				"relaConfig", relaConfig };
		Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		insert("wf_cleandynamicconfig", all);
	}

	private static void deadLetter(long id, String bill, String handlerType) {
		// Writes a dead-letter header row and one zh_CN name row keyed "L" + id; for example, id
		// 91 gives FPKID "L91".
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_deadletterjob (FID, FBUSINESSKEY, FHANDLERTYPE, FEXCEPTIONMSG) VALUES (?, ?, ?, 'failed')",
				new Object[] { id, bill, handlerType });
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_deadletterjob_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, 'zh_CN', '发消息')",
				new Object[] { "L" + id, id });
	}

	private static int count(String sql, Object... params) {
		// Returns the first column of the first row, or 0 when the query returns no row.
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	private static List<Long> ids(String sql) {
		return DB.query(DBRoute.workflow, sql, rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	private static boolean exists(String entity, String property, Object value) {
		return QueryServiceHelper.exists(entity, new QFilter[] { new QFilter(property, "=", value) });
	}

	@Test
	void aProcessThatEndsRunsItsImmediateCleanersThenIsCompactedAndItsJobsMoveToHistory() {
		// Turns on compaction of the ended process's activities.
		System.setProperty("wf.enableZipProcessData", "true");
		// Two processes are built but only b1's is ended; b2's rows are the control that must stay
		// untouched.
		long task1 = process(1, "b1");
		long task2 = process(2, "b2");
		// A null cleaner with an entity uses the default cleaner. It deletes wf_hitaskinst rows by
		// processInstanceId, and wf_hiparticipant rows through their taskId.
		config(null, "wf_hitaskinst", "processInstanceId", "delete", "[{'relaEntityNumber':'wf_hiparticipant','relaField':'taskId'}]");
		config("kd.bos.workflow.engine.impl.clean.cleaner.LogProcessCleaner", "wf_runtimelog", "businessKey", null, null);
		config("kd.bos.workflow.engine.impl.clean.cleaner.DeadLetterJobCleaner", null, null, null, null);
		insert("wf_runtimelog", "businessKey", "b1");
		insert("wf_runtimelog", "businessKey", "b2");
		// Dead letters 91 and 92 belong to b1, and 93 belongs to b2.
		deadLetter(91, "b1", "async-continuation");
		deadLetter(92, "b1", "send-message");
		deadLetter(93, "b2", "send-message");
		// Job 81 is completed and 82 only created, both in process 1; 83 and 84 are completed jobs
		// tied only to bills b1 and b2.
		insert("wf_job", "id", 81L, "processInstanceId", 1L, "state", "completed");
		insert("wf_job", "id", 82L, "processInstanceId", 1L, "state", "created");
		insert("wf_job", "id", 83L, "businessKey", "b1", "entityNumber", "bill", "state", "completed");
		insert("wf_job", "id", 84L, "businessKey", "b2", "entityNumber", "bill", "state", "completed");

		// nobody handled it: unsubmitting the bill ends its process
		EngineTestSupport.run(new UnsubmitBillDealProcessCmd("b1", new HashMap<>()));

		// DefaultProcessCleaner: the task history of process 1 and its participants, with their texts
		assertEquals(Arrays.asList(false, true), Arrays.asList(exists("wf_hitaskinst", "id", task1), exists("wf_hitaskinst", "id", task2)));
		assertEquals(Arrays.asList(false, true), Arrays.asList(exists("wf_hiparticipant", "taskId", task1), exists("wf_hiparticipant", "taskId", task2)));
		// Task1 keeps no text rows; the two remaining in each _L table are task2's and its
		// participant's two languages.
		assertEquals(Arrays.asList(0, 2, 2), Arrays.asList(count("SELECT COUNT(1) FROM t_wf_hitaskinst_L WHERE FID = ?", task1),
				count("SELECT COUNT(1) FROM t_wf_hitaskinst_L"), count("SELECT COUNT(1) FROM t_wf_hiparticipant_L")));
		// LogProcessCleaner: the bill's logs
		assertEquals(Arrays.asList(false, true), Arrays.asList(exists("wf_runtimelog", "businessKey", "b1"), exists("wf_runtimelog", "businessKey", "b2")));
		// DeadLetterJobCleaner: the bill's dead letters go; the one that did work of its own is kept as a failed job
		assertEquals(Collections.singletonList(93L), ids("SELECT FID FROM t_wf_deadletterjob"));
		assertEquals(1, count("SELECT COUNT(1) FROM t_wf_deadletterjob_L"));
		// The send-message dead letter 92 is re-created as a failed job with its bill, handler
		// type, message and name.
		DynamicObject failed = BusinessDataServiceHelper.loadSingle(92L, "wf_failedjob");
		assertEquals(Arrays.asList("b1", "send-message", "failed", "发消息"), Arrays.asList(failed.getString("businessKey"),
				failed.getString("handlerType"), failed.getString("exceptionMsg"), failed.getLocaleString("name").getLocaleValue()));
		// Only one failed job exists, so the async-continuation dead letter 91 was not moved.
		assertEquals(1, count("SELECT COUNT(1) FROM t_wf_failedjob"));
		// compaction: the activities of process 1 are packed into one row, with one relation row for its bill
		DynamicObject compact = QueryServiceHelper.queryOne("wf_historicproccompact", "businessKey,processType,actinfo",
				new QFilter[] { new QFilter("processInstanceId", "=", 1L) });
		assertEquals(Arrays.asList("b1", "AuditFlow"), Arrays.asList(compact.getString("businessKey"), compact.getString("processType")));
		assertTrue(compact.getString("actinfo").contains("UserTask1"));
		assertEquals(1, count("SELECT COUNT(1) FROM t_wf_hicompactrela WHERE FPROCINSTID = 1 AND FBUSINESSKEY = 'b1' AND FENTITYNUMBER = 'bill'"));
		// Process 1's activity rows are gone after compaction, while process 2 keeps both of its
		// rows.
		assertEquals(Arrays.asList(0, 2), Arrays.asList(count("SELECT COUNT(1) FROM t_wf_hiactinst WHERE FPROCINSTID = 1"),
				count("SELECT COUNT(1) FROM t_wf_hiactinst WHERE FPROCINSTID = 2")));
		// the completed jobs of the process and of its bill move to history
		assertEquals(Arrays.asList(81L, 83L), ids("SELECT FID FROM t_wf_hijobrecord ORDER BY FID"));
		assertEquals(Arrays.asList(82L, 84L), ids("SELECT FID FROM t_wf_jobrecord ORDER BY FID"));
	}

	@Test
	void aTransferConfigurationMovesTheRowsThatPassItsConditionToItsTransferEntities() {
		long task1 = process(1, "b1");
		// Same process and bill, but category YunzhijiaTask fails the transfer condition.
		long other = insert("wf_hitaskinst", "processInstanceId", 1L, "businessKey", "b1", "category", "YunzhijiaTask");
		// Rows are selected by businessKey and filtered by category = UserTask. Their participants
		// follow them through taskId into wf_hiparticipant_arc.
		config(null, "wf_hitaskinst", "businessKey", "transfer",
				"[{'relaEntityNumber':'wf_hiparticipant','relaField':'taskId','relaTransferEntity':'wf_hiparticipant_arc'}]",
				"transferEntity", "wf_hitaskinst_arc", "condition", "[['category','=','UserTask']]");

		EngineTestSupport.run(cc -> {
			// Called directly with one bill and one process id, so no process has to end.
			CleanDataCalculator.create().executeProcessCleaners(cc, "immediate", Collections.singletonList("b1"), Collections.singletonList(1L));
			return null;
		});

		DynamicObject moved = BusinessDataServiceHelper.loadSingle(task1, "wf_hitaskinst_arc");
		// The moved row keeps its process, bill and multi-language name.
		assertEquals(Arrays.asList(1L, "b1", "审批"), Arrays.asList(moved.getLong("processInstanceId"), moved.getString("businessKey"),
				moved.getLocaleString("name").getLocaleValue()));
		assertEquals("张三", QueryServiceHelper.queryOne("wf_hiparticipant_arc", "userNameFormat", new QFilter[] { new QFilter("taskId", "=", task1) })
				.getString("userNameFormat"));
		assertEquals(Arrays.asList(false, true), Arrays.asList(exists("wf_hitaskinst", "id", task1), exists("wf_hitaskinst", "id", other)));
		// The only participant row was task1's, so the source participant table ends empty.
		assertEquals(0, count("SELECT COUNT(1) FROM t_wf_hiparticipant"));
	}
}
