/*
 * Checks timing wait nodes and timer-started no-code processes. A timing node with a condition
 * moves on at once when the condition holds; otherwise its async-timing timer checks again each
 * time it runs. A delay node in a no-code process writes its activity history to the no-code
 * table. A timer start asks a registered no-code service for bills and starts one process for each
 * bill. BillService stands in for that service: it records each argument and returns the bills the
 * test has filled in.
 */
package kd.bos.workflow.engine.timing;

import static kd.bos.workflow.testing.ProcessRuns.deploy;
import static kd.bos.workflow.testing.ProcessRuns.rows;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.QueuedJobs;

class TimingTest {
	private static final String AUDIT = "audit:UserTask:{'name':'Audit'}";

	/** The no-code service that lists the bills to start processes for. */
	public static class BillService {
		/**
		 * Each call's argument, used to check what the timer start passes to the service.
		 */
		final List<Object> params = new ArrayList<>();
		/**
		 * Filled in by the test before the timer runs and returned unchanged. Each map gives the
		 * entity, business key and initiator of one process.
		 */
		final List<Map<String, Object>> bills = new ArrayList<>();

		/**
		 * The method name must match the methodName in the start node's noCode_autoService.
		 */
		public Object due(Map<String, Object> param) {
			params.add(param);
			return bills;
		}
	}

	@BeforeEach
	void startEngine() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
	}

	private static String activityOf(long bill) {
		// Reads the activity of the first execution row of the bill.
		return rows("wf_execution", "activityId", "businessKey", String.valueOf(bill)).get(0).getString("activityId");
	}

	@Test
	void aTimingNodeGoesOnAtOnceWhenItsConditionHoldsElseItsTimerChecksAgain() {
		String wait = "wait:TimingWaitTask:{'name':'Wait','timingModel':{'type':'timing',\"condition\":\"ready == 'yes'\",'duration':'1','calendarUnit':12}}";
		deploy(model("{'process_id':'p'}", "start:StartSignalEvent", wait, AUDIT), "wf_testorder", "submit");
		long ready = insert("wf_testorder", "billno", "B1");
		// The condition holds on entry, so the process goes straight on to audit and no
		// async-timing timer is created.
		ProcessRuns.start("wf_testorder", ready, "submit", Collections.singletonMap("ready", "yes"));
		assertEquals("audit", activityOf(ready));
		assertTrue(rows("wf_timerjob", "id", "jobHandlerType", "async-timing").isEmpty());

		long waiting = insert("wf_testorder", "billno", "B2");
		ProcessRuns.start("wf_testorder", waiting, "submit", Collections.singletonMap("ready", "no"));
		assertEquals("wait", activityOf(waiting));
		DynamicObject timer = rows("wf_timerjob", "elementId,duedate", "jobHandlerType", "async-timing").get(0);
		assertEquals("wait", timer.getString("elementId"));
		// Due more than 50 seconds in the future, so AcquireTimerJobsCmd on the next line finds no
		// job ready.
		assertTrue(timer.getDate("duedate").getTime() > System.currentTimeMillis() + 50_000L);
		assertEquals(0, EngineTestSupport.run(new AcquireTimerJobsCmd()).size());

		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals("wait", activityOf(waiting));
		// The condition is still false, so the node stays and one timer remains to check again.
		assertEquals(1, rows("wf_timerjob", "id", "jobHandlerType", "async-timing").size());
		long procInstId = rows("wf_execution", "id", "businessKey", String.valueOf(waiting)).get(0).getLong("id");
		EngineTestSupport.run(ctx -> {
			// Sets ready to yes directly in the variable store, so the next timer run sees the
			// condition hold.
			ctx.getVariableInstanceEntityManager().setVariable(procInstId, procInstId, 0L, "ready", "yes");
			return null;
		});
		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals("audit", activityOf(waiting));
		// Once the node goes on, no async-timing timer is left.
		assertTrue(rows("wf_timerjob", "id", "jobHandlerType", "async-timing").isEmpty());
	}

	@Test
	void aNoCodeProcessGoesOnWhenItsDelayFallsDueAndKeepsItsActivitiesInTheNoCodeStorage() {
		String wait = "wait:TimingWaitTask:{'name':'Wait','timingModel':{'type':'delay','duration':'2','calendarUnit':10}}";
		deploy(model("{'process_id':'p','processType':'NoCodeFlow'}", "start:StartSignalEvent", wait, AUDIT), "wf_testorder", "submit");
		long bill = insert("wf_testorder", "billno", "B1");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		assertEquals("wait", activityOf(bill));

		assertEquals(1, QueuedJobs.runDueTimers());
		assertEquals("audit", activityOf(bill));
		// After the one run, no timer row remains for the bill.
		assertTrue(rows("wf_timerjob", "id", "businessKey", String.valueOf(bill)).isEmpty(), "no try failed");
		// A no-code process writes its activities to wf_hiactinst_nocode and nothing to
		// wf_hiactinst.
		assertTrue(rows("wf_hiactinst", "id", "businessKey", String.valueOf(bill)).isEmpty());
		List<DynamicObject> activities = rows("wf_hiactinst_nocode", "activityId,endTime", "businessKey", String.valueOf(bill));
		assertEquals("wait", activities.get(1).getString("activityId"));
		// Assumes the rows come back in the order start, wait, audit: wait has ended and audit is
		// still open.
		assertTrue(activities.get(1).getDate("endTime") != null && activities.get(2).getDate("endTime") == null);
	}

	@Test
	void aNoCodeTimerStartStartsOneProcessForEachBillTheNoCodeServiceGives() {
		// noCode_params is a JSON string giving formId wf_testorder. noCode_autoService names the
		// service that the timer start calls.
		String start = "start:StartSignalEvent:{'extData':{'noCode_params':'[{\"number\":\"formId\",\"value\":\"wf_testorder\"}]',"
				+ "'noCode_autoService':{'appId':'nca','cloudId':'ncc','serviceName':'BillService','methodName':'due'}}}";
		long definition = deploy(model("{'process_id':'p','processType':'NoCodeFlow'}", start, AUDIT), "wf_testorder", "timer");
		long scheme = insert("wf_dynconfigscheme", "processDefinitionId", definition);
		BillService service = new BillService();
		// Registered under the same cloud id and service name as in the start node's extData.
		DispatchServiceHelper.register("kd.bos.nocode.servicehelper", "ncc", "BillService", service);
		List<Long> bills = Arrays.asList(insert("wf_testorder", "billno", "N1"), insert("wf_testorder", "billno", "N2"));
		for (Long bill : bills) {
			Map<String, Object> info = new HashMap<>();
			info.put("entityNumber", "wf_testorder");
			info.put("businessKey", bill);
			info.put("initiator", 11L);
			service.bills.add(info);
		}
		// The timer job is inserted directly, due now, with jobHandlerConfiguration naming
		// NoCodeProcessStarter as the starter.
		insert("wf_timerjob", "jobHandlerType", "timer-start-process", "processDefinitionId", definition, "elementId", "start",
				"jobHandlerConfiguration", "{\"processStarter\":\"" + NoCodeProcessStarter.class.getName() + "\"}", "duedate", new Date(), "retries", 3);
		assertEquals(1, QueuedJobs.runDueTimers());

		// One call to the service, with noCode_params turned into a map: formId → wf_testorder.
		assertEquals(Collections.singletonList(Collections.singletonMap("formId", "wf_testorder")), service.params);
		for (Long bill : bills) {
			DynamicObject execution = rows("wf_execution", "id,activityId,startUserId,processType", "businessKey", String.valueOf(bill)).get(0);
			assertEquals(Arrays.asList("audit", 11L, "NoCodeFlow"), Arrays.asList(execution.getString("activityId"),
					execution.getLong("startUserId"), execution.getString("processType")));
			assertEquals(String.valueOf(scheme), rows("wf_variable", "name,textValue", "processInstanceId", execution.getLong("id")).stream()
					.filter(v -> "SCHEMEID".equals(v.getString("name"))).findFirst().get().getString("textValue"));
		}
	}
}
