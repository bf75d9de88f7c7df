/*
 * Checks NoCodeProcessPlugin and NoCodeParticipantParser. The plug-in locks a bill while any of
 * its processes is running and unlocks it only when the last one ends. The parser resolves a
 * task's participants from person relations, org relations and app roles. Bills, orgs, positions
 * and role assignments are inserted as rows after a fresh engine starts. complete() approves a
 * task inside an engine command.
 */
package kd.bos.workflow.nocode;

import static kd.bos.workflow.testing.ProcessRuns.deploy;
import static kd.bos.workflow.testing.ProcessRuns.rows;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.schedule.api.JobQueue;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;

class NoCodeProcessTest {
	/**
	 * An AuditFlow process that carries the no-code plug-in, so starting and ending processes
	 * change the bill's lock.
	 */
	private static final String PROC = "{'process_id':'p','processType':'AuditFlow','plugins':['" + NoCodeProcessPlugin.class.getName() + "']}";

	@BeforeEach
	void startEngine() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
	}

	private static String lockStatus(long bill) {
		// "1" means locked and "0" means unlocked.
		return rows("tst_ncbill", "lockstatus", "id", bill).get(0).getString("lockstatus");
	}

	private static void complete(long taskId) {
		EngineTestSupport.run(ctx -> {
			TaskEntity task = ctx.getTaskEntityManager().findById(taskId);
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(task, "consent", new LocaleString("ok"));
			return null;
		});
	}

	@Test
	void aNoCodeProcessLocksItsBillUntilTheLastProcessOnItEndsOrIsWithdrawn() {
		deploy(model(PROC, "start:StartSignalEvent", "audit:UserTask:{'participants':[11]}", "end:EndNoneEvent"), "tst_ncbill", "submit");
		long bill = insert("tst_ncbill", "billno", "N1");
		ProcessRuns.start("tst_ncbill", bill, "submit", null);
		assertEquals("1", lockStatus(bill));
		// A second process on the same bill; ending one of the two keeps the lock.
		ProcessRuns.start("tst_ncbill", bill, "submit", null);
		complete(rows("wf_task", "id", "businessKey", String.valueOf(bill)).get(0).getLong("id"));
		assertEquals("1", lockStatus(bill));

		// withdrawing one of two processes keeps the lock; the end of the last one unlocks
		ProcessRuns.start("tst_ncbill", bill, "submit", null);
		// Withdraws with the "abandon" type; one process is still running afterwards, so the lock
		// is kept.
		EngineTestSupport.run(new UnsubmitBillDealProcessCmd(String.valueOf(bill),
				Collections.singletonMap(UnsubmitBillDealProcessCmd.PARAM_WITHDRAWTYPE, "abandon")));
		assertEquals("1", lockStatus(bill));
		List<DynamicObject> tasks = rows("wf_task", "id", "businessKey", String.valueOf(bill));
		assertEquals(1, tasks.size());
		complete(tasks.get(0).getLong("id"));
		// The last running process ends, and the bill is unlocked.
		assertEquals("0", lockStatus(bill));
	}

	@Test
	void theNoCodeParticipantsAreTheUsersOfThePersonAndOrgRelationsAndAppRoles() {
		// D1 (under P): 21 manages it, 22 and 23 work there; D2 (over D3) of the referenced bill; role r1: user 40 and D4
		long p = insert("bos_org", "isbizunit", false), d1 = insert("bos_org", "isbizunit", false), d2 = insert("bos_org", "isbizunit", false);
		long d3 = insert("bos_org", "isbizunit", false), d4 = insert("bos_org", "isbizunit", false);
		insert("bos_org_structure", "org", d1, "parent", p, "view", "01");
		insert("bos_org_structure", "org", d3, "parent", d2, "view", "01");
		// Each entry is user, department, in charge (1 = yes): 25 leads P, 21 leads D1, 22 and 23
		// work in D1, 31 in D2, 32 in D3, 41 in D4.
		long[][] positions = { { 25, p, 1 }, { 21, d1, 1 }, { 22, d1, 0 }, { 23, d1, 0 }, { 31, d2, 0 }, { 32, d3, 0 }, { 41, d4, 0 } };
		for (long[] position : positions) {
			insert("bos_userposition", "user", position[0], "dpt", position[1], "isincharge", position[2] == 1);
		}
		insert("nocode_roleassign", "roleid", "r1", "userid", 40L);
		// Role r1 includes user 40 directly and D4, which brings in user 41.
		insert("nocode_roleassign", "roleid", "r1", "orgid", d4);
		long ref = insert("tst_ncref", "dept", d2);
		long bill = insert("tst_ncbill", "billno", "N1", "applicant", 22L, "srcbill", ref);

		// Points to this bill's applicant (22), as the person whose relations are resolved.
		String self = "{\"tst_ncbill\":[{\"billId\":\"${execution.businessKey}\",\"fields\":[\"applicant\"]}]}";
		// superior gives 21, indirect superior gives 25, and equal gives 23. The org relation
		// "all" on the referenced bill's dept D2 gives 31 and 32, since D3 is under D2. appRole r1
		// gives 40 and 41.
		String value = "{\"participant\":{\"property\":\"x\",\"personRelation\":{\"superior\":" + self + ",\"indirectSuperior\":" + self
				+ ",\"equal\":" + self + "},\"orgRelation\":{\"all\":{\"tst_ncref\":[{\"billId\":\"${srcbill}\",\"fields\":[\"dept\"]}]}},"
				+ "\"appRole\":[\"r1\"]}}";
		String audit = "audit:UserTask:{'extParticipants':[{'type':'extend','plugin':'" + NoCodeParticipantParser.class.getName()
				+ "','value':'" + value + "'}]}";
		deploy(model(PROC, "start:StartSignalEvent", audit, "end:EndNoneEvent"), "tst_ncbill", "submit");
		ProcessRuns.start("tst_ncbill", bill, "submit", null);

		TreeSet<Long> users = new TreeSet<>();
		rows("wf_participant", "userId", "processInstanceId", rows("wf_task", "processInstanceId", "businessKey", String.valueOf(bill)).get(0)
				.getLong("processInstanceId")).forEach(row -> users.add(row.getLong("userId")));
		// The applicant 22 is not expected. A TreeSet ignores the order of the rows and any
		// duplicates.
		assertEquals(new TreeSet<>(Arrays.asList(21L, 23L, 25L, 31L, 32L, 40L, 41L)), users);
	}
}
