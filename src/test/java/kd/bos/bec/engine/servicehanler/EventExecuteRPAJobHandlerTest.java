/*
 * Runs one queued RPA job for an entity event on a bill and checks the result. The job must
 * complete, and RpaService must receive exactly one task carrying the process code, the robot id
 * and the parameters, with the ${billno} placeholder filled from the bill. The task id must also
 * be written to the event log.
 */
package kd.bos.bec.engine.servicehanler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.rpa.RpaService;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class EventExecuteRPAJobHandlerTest {

	@Test
	void theRpaServiceGetsATaskWithTheEvaluatedParametersAndItsIdIsLogged() {
		EngineTestSupport.startFreshEngine();
		// The job queue and the RPA task list are static, so both are emptied before the run.
		JobQueue.clear();
		RpaService.getTasks().clear();
		long bill = TestRows.insert("tst_evtbill", "billno", "B-1");
		EvtJobEntity job = QueuedJobs.queue(EventExecuteRPAJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill",
				"{'procCode':'P1','robotId':'R1','parms':[{'name_parm':'no','value_parm':'${billno}'},{'name_parm':'fixed','value_parm':'x'}]}", bill));
		QueuedJobs.runNext();

		assertEquals("completed", QueuedJobs.row(job.getId(), "state")[0]);
		assertEquals(1, RpaService.getTasks().size());
		RpaService.Task task = RpaService.getTasks().get(0);
		// other stays empty because the config has no key for it.
		assertEquals(Arrays.asList("P1", "R1", ""), Arrays.asList(task.procCode, task.robotId, task.other));
		// Each parms entry becomes a map of Name and Value. ${billno} resolves to B-1, while the
		// literal x passes through unchanged.
		assertEquals("[{Value=B-1, Name=no}, {Value=x, Name=fixed}]", task.params.toString());
		String log = QueryServiceHelper.queryOne("evt_loges", "content", null).getString("content");
		assertTrue(log.contains("任务id为:" + task.id), log);
	}
}
