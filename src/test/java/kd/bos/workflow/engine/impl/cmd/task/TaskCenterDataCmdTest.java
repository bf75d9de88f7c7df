/*
 * Tests the task-center query commands for user "10" on entity bill_a: GetTaskCenterDataCmd for
 * pages, and GetTaskCenterDataCountCmd and GetTaskCenterUnionDataCountCmd for counts.
 * TaskCenterRows.write seeds the rows, and every query carries an extra condition that leaves out
 * bill B-9. The cases cover toHandle, handled, toApply and applyed, plus an unknown type. Three
 * system properties change what handled returns, and they are cleared after each test.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.cmd.task.TaskCenterRows.billNos;
import static kd.bos.workflow.testing.EngineTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

class TaskCenterDataCmdTest {
	/**
	 * Appended to the command's own where clause, hence the leading and. Its ? is bound to params.
	 */
	private static final String NOT_B9 = "and a.fbillno <> ? ";
	private final List<Object> params = Collections.singletonList("B-9");

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		TaskCenterRows.write();
	}

	@AfterEach
	void clearSettings() {
		System.clearProperty("message.showSubmitLog");
		System.clearProperty("wf.hiTaskSingleTableQuery");
		System.clearProperty("wf.updateHiTaskToHiCommentComplete");
	}

	/**
	 * start is a row offset: with ascending order B-1, B-2, start 1 and limit 1 give B-2. A null
	 * orderBy keeps the command's default order.
	 */
	private List<String> page(String type, int start, int limit, String orderBy) {
		return billNos(run(new GetTaskCenterDataCmd(start, limit, "10", null, "bt", "bill_a", type, NOT_B9, params, orderBy)), "billno");
	}

	private long count(String type) {
		return run(new GetTaskCenterDataCountCmd("10", type, "bt", "bill_a", NOT_B9, params));
	}

	private long unionCount(String type) {
		return run(new GetTaskCenterUnionDataCountCmd("10", type, "bt", "bill_a", NOT_B9, params));
	}

	@Test
	void toHandleIsTheUsersTasksNewestFirstInPages() {
		// The default order is newest first; a given orderBy replaces it.
		assertEquals(Arrays.asList("B-2", "B-1"), page("toHandle", 0, 10, null));
		assertEquals(2L, count("toHandle"));
		assertEquals(Arrays.asList("B-1", "B-2"), page("toHandle", 0, 10, "a.fbillno"));
		assertEquals(Collections.singletonList("B-2"), page("toHandle", 1, 1, "a.fbillno"));
	}

	@Test
	void handledLeavesSkippedSubmitsOutWhenSubmitLogsAreHidden() {
		// Three handled bills overall, while the union count gives 2. Hiding submit logs removes
		// B-2, dropping the counts to 2 and 1.
		assertEquals(Arrays.asList("B-5", "B-2", "B-1"), page("handled", 0, 10, null));
		assertEquals(3L, count("handled"));
		assertEquals(2L, unionCount("handled"));
		System.setProperty("message.showSubmitLog", "false");
		assertEquals(Arrays.asList("B-5", "B-1"), page("handled", 0, 10, null));
		assertEquals(2L, count("handled"));
		assertEquals(1L, unionCount("handled"));
	}

	@Test
	void handledReadsTheRecordsAloneInSingleTableMode() {
		// With single-table query and the hi-task-to-comment switch on, handled yields the same
		// bills and counts as with submit logs hidden.
		System.setProperty("wf.hiTaskSingleTableQuery", "true");
		System.setProperty("wf.updateHiTaskToHiCommentComplete", "true");
		System.setProperty("message.showSubmitLog", "false");
		assertEquals(Arrays.asList("B-1", "B-5"), page("handled", 0, 10, "a.fbillno"));
		assertEquals(2L, count("handled"));
		assertEquals(1L, unionCount("handled"));
	}

	@Test
	void toApplyIsTheUsersRunningRootProcesses() {
		assertEquals(Collections.singletonList("B-1"), page("toApply", 0, 10, null));
		assertEquals(1L, count("toApply"));
	}

	@Test
	void applyedGathersTheFinishedProcessesOfEveryStorage() {
		// Newest first by default, B-7 then B-1. Ordering and offset behave as for toHandle.
		assertEquals(Arrays.asList("B-7", "B-1"), page("applyed", 0, 10, null));
		assertEquals(Arrays.asList("B-1", "B-7"), page("applyed", 0, 10, "a.fbillno"));
		assertEquals(Collections.singletonList("B-7"), page("applyed", 1, 1, "a.fbillno"));
		assertEquals(2L, count("applyed"));
		assertEquals(1L, unionCount("applyed"));
	}

	@Test
	void theEnginesTaskIsListedWithItsBillNumberToHandleThenHandled() {
		ProcessRuns.deploy(TestRows.model("{}", "start:StartSignalEvent", "audit:UserTask:{'participants':[11]}", "end:EndNoneEvent"), "wf_testorder", "submit");
		long bill = TestRows.insert("wf_testorder", "billno", "E-1");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		// An empty extra condition and null params, queried as user 11, the task's participant.
		assertEquals(Collections.singletonList("E-1"), billNos(run(new GetTaskCenterDataCmd(0, 10, "11", null, null, "wf_testorder", "toHandle", "", null, null)), "billno"));
		ProcessRuns.complete(bill, 11L, "consent");
		assertEquals(Collections.singletonList("E-1"), billNos(run(new GetTaskCenterDataCmd(0, 10, "11", null, null, "wf_testorder", "handled", "", null, null)), "billno"));
	}

	@Test
	void anUnknownTypeGivesNothing() {
		// An unknown type gives a null page and a zero count. The union count is also zero for
		// toHandle.
		assertNull(run(new GetTaskCenterDataCmd(0, 10, "10", null, "bt", "bill_a", "other", NOT_B9, params, null)));
		assertEquals(0L, count("other"));
		assertEquals(0L, unionCount("toHandle"));
	}
}
