/*
 * Tests the handler that runs a form operation for an entity event. Setup inserts event bills E-1
 * and E-2 and target bills T-1 to T-3. It links T-2 to E-2 and E-1 to T-3 through BOTP tracker
 * rows, and links E-1 and T-1 in both directions through fields. It also registers an audit
 * operation on both entities that records "entity:pk" and throws unless the option carries
 * isFromBec "true". run() queues one job for the given bills, runs it and returns the sorted
 * audits; the tests cover filters, related bills, plug-in operations and failures.
 */
package kd.bos.bec.engine.servicehanler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class ExecuteOperationJobHandlerTest {
	/**
	 * Collects the audits of one run and is cleared at the start of each run.
	 */
	private final List<String> audited = new ArrayList<>();
	private long e1;
	private long e2;
	private long t1;
	private long t2;
	private long t3;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		// E-1's targetid points at T-1 (201) and T-1's srcbillid points back at E-1; the customUp
		// and customDown relations use these fields.
		e1 = TestRows.insert("tst_evtbill", "id", 101L, "billno", "E-1", "targetid", 201L);
		e2 = TestRows.insert("tst_evtbill", "id", 102L, "billno", "E-2");
		t1 = TestRows.insert("tst_evttarget", "id", 201L, "billno", "T-1", "srcbillid", e1);
		t2 = TestRows.insert("tst_evttarget", "id", 202L, "billno", "T-2");
		t3 = TestRows.insert("tst_evttarget", "id", 203L, "billno", "T-3");
		// BOTP: T-2 was pushed down to E-2, E-1 to T-3
		TestRows.insert("botp_tabledefine", "id", 1L, "entityNumber", "tst_evtbill");
		TestRows.insert("botp_tabledefine", "id", 2L, "entityNumber", "tst_evttarget");
		// Tracker rows refer to tables by their botp_tabledefine ids, where 1 is tst_evtbill and 2
		// is tst_evttarget.
		TestRows.insert("botp_billtracker", "sTableId", 2L, "sBillId", t2, "tTableId", 1L, "tBillId", e2);
		TestRows.insert("botp_billtracker", "sTableId", 1L, "sBillId", e1, "tTableId", 2L, "tBillId", t3);
		for (String entity : Arrays.asList("tst_evtbill", "tst_evttarget")) {
			OperationServiceHelper.register(entity, "audit", (pk, option) -> {
				// An operation invoked without isFromBec set to "true" throws, so a passing test
				// shows the handler marks its calls.
				if (!"true".equals(option.getVariableValue("isFromBec"))) {
					throw new IllegalStateException("not from the event centre");
				}
				audited.add(entity + ":" + pk);
			});
		}
	}

	private List<String> run(String config, long... bills) {
		audited.clear();
		// The ids are boxed because entityEvent takes its business keys as Object varargs.
		Object[] keys = Arrays.stream(bills).boxed().toArray();
		QueuedJobs.queue(ExecuteOperationJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill", config, keys));
		QueuedJobs.runNext();
		// Sorted because the order in which bills are audited is not part of what is checked.
		Collections.sort(audited);
		return new ArrayList<>(audited);
	}

	@Test
	void theOperationRunsOnTheEventBillsThatPassTheFilter() {
		assertEquals(Arrays.asList("tst_evtbill:" + e1, "tst_evtbill:" + e2),
				run("{'evententity':'tst_evtbill','entityrange':'currententity','operation':'audit'}", e1, e2));
		// The filter row billno = E-2 leaves only E-2, although the event carries both bills.
		assertEquals(Collections.singletonList("tst_evtbill:" + e2), run("{'evententity':'tst_evtbill','entityrange':'currententity',"
				+ "'operation':'audit','filtergridap':'{\\'filterRow\\':[{\\'fieldName\\':\\'billno\\',\\'compareType\\':\\'=\\',\\'value\\':\\'E-2\\'}]}'}", e1, e2));
	}

	@Test
	void onRelatedBillsItRunsOnThoseUpstreamDownstreamOrLinkedByAField() {
		// With anyentity and a targetentity, the operation runs on tst_evttarget bills related to
		// the event bill as relationtype says.
		String any = "{'evententity':'tst_evtbill','entityrange':'anyentity','targetentity':'tst_evttarget','operation':'audit',";
		// Upstream of E-2 is T-2, its BOTP source; downstream of E-1 is T-3.
		assertEquals(Collections.singletonList("tst_evttarget:" + t2), run(any + "'relationtype':'upStream'}", e2));
		assertEquals(Collections.singletonList("tst_evttarget:" + t3), run(any + "'relationtype':'downStream'}", e1));
		// customDown picks the targets whose srcbillid equals the event bill's id (T-1). customUp
		// picks the target whose id equals the event bill's targetid 201, which is also T-1.
		assertEquals(Collections.singletonList("tst_evttarget:" + t1),
				run(any + "'relationtype':'customDown','srcfield':'id','targetfield':'srcbillid'}", e1));
		assertEquals(Collections.singletonList("tst_evttarget:" + t1),
				run(any + "'relationtype':'customUp','srcfield':'targetid','targetfield':'id'}", e1));
	}

	/** An event plug-in of the application wf: its custom operation keeps what it was given. */
	public static class AuditPlugin {
		/**
		 * Static because the handler gets the plug-in only by class name.
		 */
		static final List<String> RUN = new ArrayList<>();

		public Object executeOperation(KDBizEvent event, Map<String, Object> params) {
			RUN.add(params.get("operation") + ":" + ((EntityEvent) event).getBusinesskeys());
			return "done";
		}
	}

	@Test
	void aCustomOperationIsRunByThePluginOfTheApplicationWfWhenItNamesNone() {
		AuditPlugin.RUN.clear();
		// The config has no evententity or entityrange. With optype custom, both keys reach the
		// plug-in in a single call.
		run("{'optype':'custom','operation':'audit','plugin':{'class':'" + AuditPlugin.class.getName() + "'}}", e1, e2);
		assertEquals(Collections.singletonList("audit:[" + e1 + ", " + e2 + "]"), AuditPlugin.RUN);
		String log = QueryServiceHelper.queryOne("evt_loges", "content", null).getString("content");
		// The log records the plug-in's class name followed by its return value.
		assertTrue(log.contains(AuditPlugin.class.getName() + ": done;"), log);
	}

	@Test
	void aFailedOperationFailsTheJobWithItsResult() {
		// This registration replaces the one from setup, so auditing E-1 throws.
		OperationServiceHelper.register("tst_evtbill", "audit", (pk, option) -> {
			throw new IllegalStateException("stock is locked");
		});
		run("{'evententity':'tst_evtbill','entityrange':'currententity','operation':'audit'}", e1);

		// The failure produces a dead-letter row of error type "business", and the errored job's
		// message pairs the bill id with the thrown message.
		DynamicObject dead = QueryServiceHelper.queryOne("evt_deadletterjob", "errorType,exceptionStackMessage", null);
		assertEquals("business", dead.getString("errorType"));
		String error = QueryServiceHelper.queryOne("evt_job", "exceptionMessage", new QFilter[] { new QFilter("state", "=", "errored") })
				.getString("exceptionMessage");
		assertTrue(error.contains(e1 + ":stock is locked"), error);
	}
}
