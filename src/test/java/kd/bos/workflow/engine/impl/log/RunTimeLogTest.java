/*
 * Tests the runtime trace log, which collects lines and blocks during a command and stores them
 * with process details when the command closes. The first test drives RunTimeLog by hand, ending
 * one trace on an execution and one on a task. It then checks the stored HTML, in which ids are
 * replaced by names, unknown ids stay as they are, and nesting shows as indentation. The second
 * test checks the trace the engine itself leaves when it computes a user task's participants. The
 * third checks that with wf.disableParseLogCollect set nothing is collected or stored.
 */
package kd.bos.workflow.engine.impl.log;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;

class RunTimeLogTest {

	/**
	 * The start of each rendered paragraph up to text-indent; the expected content appends the
	 * indent ("0em" or "2em") and the line.
	 */
	private static final String P = "<p style=\"font-size:12px;color:#666666;line-height:21px;font-family:'\u5fae\u8f6f\u96c5\u9ed1';word-break:break-all;text-indent:";

	@Test
	void theTraceIsRenderedWithNamesAndStoredWhenTheCommandCloses() {
		EngineTestSupport.startFreshEngine();
		// Role, user, org and position rows whose ids collectAndSubstitution replaces with their
		// names.
		long role = insert("wf_role", "name", text("Manager", "Manager-en"));
		long user = insert("bos_user", "name", text("Alice", "Alice-en"));
		long org = insert("bos_org", "name", text("R&D", "R&D-en"));
		long position = insert("bos_position", "name", text("Clerk", "Clerk-en"));
		ProcessRuns.deploy(model("{}", "start:StartSignalEvent", "UserTask1:UserTask:{'name':'Approve','participants':[11]}"), "wf_testorder", "submit");
		long bill = insert("wf_testorder", "billno", "NO-1");
		ProcessRuns.start("wf_testorder", bill, "submit", null);

		EngineTestSupport.run(ctx -> {
			RunTimeLog log = RunTimeLog.get();
			log.init(SceneType.PARTICIPANT, LogClassType.DEFAULT);
			// Logged before any block exists, and absent from the stored content.
			log.addlnLog("no block is current yet");
			log.createBlock("Participants");
			// 999 has no role row, so it stays as its id: "roles Manager,999".
			log.addlnLog("roles " + log.collectAndSubstitution(Arrays.asList(role, 999L), "role"));
			log.appendLog(", user " + log.collectAndSubstitution(Collections.singletonList(String.valueOf(user)), "user")
					+ ", dept " + log.collectAndSubstitution(Arrays.asList(5L), "dept"));
			// A block opened inside another is rendered at 2em, and the "&" in R&D is escaped as
			// &amp;.
			log.createBlock(log.collectAndSubstitution(Arrays.asList(org), "org") + " / "
					+ log.collectAndSubstitution(Arrays.asList(position), "position"));
			log.endBlock("done");
			log.endBlock();
			// Ends the participant trace against the bill's execution, which supplies businessKey,
			// billNo, activity name and process instance.
			log.end(ctx.getExecutionEntityManager().findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", String.valueOf(bill)) }).get(0));
			// a task's trace is the trace of its execution
			log.init(SceneType.FLOW, LogClassType.DEFAULT);
			log.createBlock("flow");
			log.endBlock();
			// Ended against a task, the trace is stored with the data of the task's execution.
			log.end(ctx.getTaskEntityManager().findTasksByBusinessKey(String.valueOf(bill)).get(0));
			// Inside the command only the engine's start trace is stored; the two traces ended
			// here are written once the command closes.
			assertEquals(1, QueryServiceHelper.query("wf_runtimelog", "id", null).size(), "only the engine's own trace of the start");
			return null;
		});

		List<DynamicObject> participantTraces = QueryServiceHelper.query("wf_runtimelog", "businessKey,billNo,activityName,processInstanceId,content",
				new QFilter[] { new QFilter("sceneType", "=", "participant") }, "id");
		// Rows are ordered by id, so the last participant trace is the one written by this test.
		DynamicObject row = participantTraces.get(participantTraces.size() - 1);
		assertEquals(String.valueOf(bill), row.getString("businessKey"));
		assertEquals("NO-1", row.getString("billNo"));
		assertEquals("Approve", row.getString("activityName"));
		assertEquals(ProcessRuns.rows("wf_hiprocinst", "id", "businessKey", String.valueOf(bill)).get(0).getLong("id"), row.getLong("processInstanceId"));
		assertEquals("NO-1", QueryServiceHelper.queryOne("wf_runtimelog", "billNo", new QFilter[] { new QFilter("sceneType", "=", "flow") }).getString("billNo"));
		// Each line or block title becomes one paragraph; the nested "R&D / Clerk" block and its
		// "done" are indented 2em.
		assertEquals(P + "0em\">Participants<br/> </p>" + P + "0em\">roles Manager,999, user Alice, dept 5<br/> </p>"
				+ P + "2em\">R&amp;D / Clerk<br/> </p>" + P + "2em\">done<br/> </p>", row.getString("content"));
	}

	@Test
	void aUserTasksParticipantCalculationLeavesItsTraceNamingTheParticipants() {
		EngineTestSupport.startFreshEngine();
		insert("bos_user", "id", 11L, "name", text("Alice", "Alice-en"));
		insert("bos_user", "id", 12L, "name", text("Bob", "Bob-en"));
		long bill = insert("wf_testorder", "billno", "B1");
		ProcessRuns.deploy(model("{'process_id':'p','name':'P'}", "start:StartSignalEvent", "audit:UserTask:{'name':'Audit','participants':[11,12]}",
				"end:EndNoneEvent"), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);

		// The engine's participant calculation left the only trace row.
		DynamicObject row = QueryServiceHelper.queryOne("wf_runtimelog", "sceneType,businessKey,billNo,activityId,content", null);
		assertEquals(Arrays.asList("participant", String.valueOf(bill), "B1", "audit"),
				Arrays.asList(row.getString("sceneType"), row.getString("businessKey"), row.getString("billNo"), row.getString("activityId")));
		// The content holds the end-of-calculation template filled with the node's name and the
		// participants' names joined by a comma.
		assertTrue(row.getString("content").contains(String.format(ParticipantParseProcess.PARTICIPANRCALCULTOREND.getDesc(), "Audit", "Alice,Bob")),
				row.getString("content"));
	}

	@Test
	void nothingIsCollectedWhenCollectionIsDisabled() {
		EngineTestSupport.startFreshEngine();
		// Set before the command runs, and cleared in finally so later tests still collect.
		System.setProperty("wf.disableParseLogCollect", "true");
		try {
			EngineTestSupport.run(ctx -> {
				RunTimeLog.get().init(SceneType.TIMER, LogClassType.DEFAULT);
				RunTimeLog.get().addlnLog("line");
				// With collection disabled the context list stays empty, so nothing is stored on
				// close.
				assertTrue(ctx.getLogContextList().isEmpty());
				return null;
			});
		} finally {
			System.clearProperty("wf.disableParseLogCollect");
		}
		assertEquals(0, QueryServiceHelper.query("wf_runtimelog", "id", null).size());
	}
}
