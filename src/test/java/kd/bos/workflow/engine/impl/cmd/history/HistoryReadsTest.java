/*
 * Tests reads of activity history. GetActInstInfoCmd is run on a process that loops back to a
 * task. The wide reads of HistoricProcCompactEntityManager are run after CompactFinishProcDatasCmd
 * has packed a process's activities into a compact row. A third test compacts two processes of
 * which only one gets a compact row. Rows come either from real runs through ProcessRuns or from
 * direct inserts into process 1 on bill b1.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import static kd.bos.workflow.testing.TestRows.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

public class HistoryReadsTest {

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
	}

	/** An activity of process 1 on bill b1; gives its id. */
	private static long activity(String activityId, String type, long taskId, int level, int step, Date endTime) {
		// Level and step are stored as given, so the tests can control the sort orders checked
		// later.
		return insert("wf_hiactinst", "activityId", activityId, "activityType", type, "processInstanceId", 1L, "taskId", taskId, "businessKey", "b1",
				"entityNumber", "bill", "level", level, "step", step, "endTime", endTime, "createDate", new Date());
	}

	@SuppressWarnings("unchecked")
	private static List<Object> brief(Map<String, Object> act) {
		List<Object> comments = new ArrayList<>();
		for (Map<String, Object> comment : (List<Map<String, Object>>) act.get("commentList")) {
			comments.add(comment.get("type") + "/" + comment.get("decisionType") + "/" + comment.get("resultNumber"));
		}
		return Arrays.asList(act.get("taskId"), act.get("step"), act.get("executionType"), comments);
	}

	@Test
	void getActInstInfoGivesEachActivitysInstancesNewestFirstWithTheirComments() {
		String model = TestRows.model("{}", "start:StartSignalEvent", "UserTask1:UserTask:{'participants':[11]}", "UserTask2:UserTask:{'participants':[12]}")
				.replace("'outgoing':[]}", "'outgoing':[{'resourceId':'back'}]},{'resourceId':'back','stencil':{'id':'SequenceFlow'},'target':{'resourceId':'UserTask1'}}");
		ProcessRuns.deploy(model, "wf_testorder", "submit");
		long bill = insert("wf_testorder", "billno", "B1");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		// complete returns the id of the task it finished: first at UserTask1, second at
		// UserTask2.
		long first = ProcessRuns.complete(bill, 11L, "consent");
		long second = ProcessRuns.complete(bill, 12L, "reject");
		// The open task is UserTask1's second instance, created by the loop.
		long open = ProcessRuns.rows("wf_task", "id", "businessKey", String.valueOf(bill)).get(0).getLong("id");

		Map<String, List<Map<String, Object>>> all = EngineTestSupport.run(new GetActInstInfoCmd(String.valueOf(bill), Arrays.asList("UserTask1", "UserTask2"), false));
		// UserTask1 newest first: the open task at step 4, with no executionType and no comments,
		// then the first task at step 2, handled by hand, with its consent.
		assertEquals(Arrays.asList(Arrays.asList(open, 4, null, Collections.emptyList()), Arrays.asList(first, 2, "byHand", Arrays.asList("null/null/consent"))),
				Arrays.asList(brief(all.get("UserTask1").get(0)), brief(all.get("UserTask1").get(1))));
		assertEquals(Arrays.asList(Arrays.asList(second, 3, "byHand", Arrays.asList("null/null/reject"))), Arrays.asList(brief(all.get("UserTask2").get(0))));

		// true keeps only completed instances, so UserTask1's open task is dropped.
		Map<String, List<Map<String, Object>>> completed = EngineTestSupport.run(new GetActInstInfoCmd(String.valueOf(bill), Arrays.asList("UserTask1"), true));
		assertEquals(1, completed.get("UserTask1").size());
		assertEquals(first, completed.get("UserTask1").get(0).get("taskId"));
	}

	/**
	 * Writes each activity as "activityId:step".
	 */
	private static List<Object> steps(List<HistoricActivityInstanceEntity> acts) {
		List<Object> steps = new ArrayList<>();
		for (HistoricActivityInstanceEntity act : acts) {
			steps.add(act.getActivityId() + ":" + act.getStep());
		}
		return steps;
	}

	@Test
	void theActivitiesOfACompactRowAreReadBackAndDeletedWithIt() {
		// The start has step 1 and level 1, task 11 has step 2 and level 2 and has ended, and task
		// 12 has step 3 and level 1 and is still open.
		long start = activity("StartSignalEvent1", "StartSignalEvent", 0, 1, 1, new Date());
		activity("UserTask1", "UserTask", 11, 2, 2, new Date());
		activity("UserTask1", "UserTask", 12, 1, 3, null);
		insert("wf_hiprocinst", "id", 1L, "processInstanceId", 1L, "businessKey", "b1", "entityNumber", "bill", "processType", "BizFlow");
		insert("wf_hitaskinst", "id", 12L, "processInstanceId", 1L);
		EngineTestSupport.run(new CompactFinishProcDatasCmd(1L));

		// The manager is obtained inside one command and used inside later ones.
		HistoricProcCompactEntityManager manager = EngineTestSupport.run(cc -> cc.getHistoricProcCompactEntityManager());
		List<Object> read = EngineTestSupport.run(cc -> Arrays.asList(
				steps(manager.getEntitysFromWide(1L, "level,step")),
				steps(manager.getEntitysFromWide(1L, "step desc")),
				steps(manager.getEntitysFromWideByProcInstIdsAndActType(Collections.singleton(1L), "UserTask", null)),
				steps(manager.getEntitysFromWideByBusinessKeysAndActType(Collections.singleton("b1"), "UserTask",
						new HashSet<>(Arrays.asList("activityId", "step")))),
				manager.getEntitysFromWideByTaskId(12L).getStep(),
				manager.getEntitysFromWideActivityInstId(1L, start).getActivityId(),
				steps(manager.getEntitysFromWideByActivityId(1L, "UserTask1", "step desc")),
				manager.getActFromWideByBusinessKeyAndId("b1", start).getActivityType()));
		// "level,step" sorts by level and then step, giving start (1,1), UserTask1 (1,3) and
		// UserTask1 (2,2); "step desc" reverses the steps.
		assertEquals(Arrays.asList(
				Arrays.asList("StartSignalEvent1:1", "UserTask1:3", "UserTask1:2"),
				Arrays.asList("UserTask1:3", "UserTask1:2", "StartSignalEvent1:1"),
				Arrays.asList("UserTask1:2", "UserTask1:3"),
				Arrays.asList("UserTask1:2", "UserTask1:3"),
				3, "StartSignalEvent1",
				Arrays.asList("UserTask1:3", "UserTask1:2"),
				"StartSignalEvent"), read);
		// The right activity id on another bill gives null.
		assertNull(EngineTestSupport.run(cc -> manager.getActFromWideByBusinessKeyAndId("b2", start)));

		EngineTestSupport.run(cc -> {
			manager.deleteHistoricActInstWideEntityByProcInstId(1L);
			manager.deleteHistoricActInstWideEntityByProcInstId(1L); // now without a compact row: nothing to do
			return null;
		});
		// Both the compact row and its relation row are gone.
		assertFalse(QueryServiceHelper.exists("wf_historicproccompact", new QFilter[] { new QFilter("processInstanceId", "=", 1L) }));
		assertFalse(QueryServiceHelper.exists("wf_hicompactrela", new QFilter[] { new QFilter("processInstanceId", "=", 1L) }));
	}

	@Test
	void compactingSeveralProcessesKeepsTheActivitiesOfOneThatGetsNoCompactRow() {
		// Only the "submit" deployment is an AuditFlow; the "audit" deployment has no processType.
		ProcessRuns.deploy(TestRows.model("{'processType':'AuditFlow'}", "start:StartSignalEvent", "end:EndNoneEvent"), "wf_testorder", "submit");
		ProcessRuns.deploy(TestRows.model("{}", "start:StartSignalEvent", "end:EndNoneEvent"), "wf_testorder", "audit");
		long audited = insert("wf_testorder", "billno", "B1");
		long other = insert("wf_testorder", "billno", "B2");
		ProcessRuns.start("wf_testorder", audited, "submit", null);
		ProcessRuns.start("wf_testorder", other, "audit", null);
		List<Long> procInsts = new ArrayList<>();
		for (long bill : new long[] { audited, other }) {
			procInsts.add(ProcessRuns.rows("wf_hiprocinst", "processInstanceId", "businessKey", String.valueOf(bill)).get(0).getLong("processInstanceId"));
		}
		EngineTestSupport.run(new CompactFinishProcDatasCmd(procInsts));

		// Only the AuditFlow instance gets a compact row and a relation row; the other keeps its
		// activity rows.
		assertEquals(Arrays.asList(true, false), Arrays.asList(exists("wf_historicproccompact", procInsts.get(0)), exists("wf_historicproccompact", procInsts.get(1))));
		assertEquals(Arrays.asList(false, true), Arrays.asList(exists("wf_hiactinst", procInsts.get(0)), exists("wf_hiactinst", procInsts.get(1))));
		assertEquals(Arrays.asList(true, false), Arrays.asList(exists("wf_hicompactrela", procInsts.get(0)), exists("wf_hicompactrela", procInsts.get(1))));
	}

	private static boolean exists(String entity, long procInst) {
		return QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("processInstanceId", "=", procInst) });
	}
}
