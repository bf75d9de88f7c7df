package kd.bos.bec.engine.servicehanler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class EventExecuteRPAJobHandlerTest {

	/** The RPA service: keeps each task it is given. */
	public static class RpaService {
		final List<Object[]> tasks = new ArrayList<>();

		public String addTask(String procCode, String robotId, String x, List<Map<String, String>> params) {
			tasks.add(new Object[] { procCode, robotId, x, params });
			return "task-9";
		}
	}

	@Test
	void theRpaServiceGetsATaskWithTheEvaluatedParametersAndItsIdIsLogged() {
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		RpaService rpa = new RpaService();
		DispatchServiceHelper.register("rpac", "rpacp", "RpaService", rpa);
		long bill = TestRows.insert("tst_evtbill", "billno", "B-1");
		QueuedJobs.queue(EventExecuteRPAJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill",
				"{'procCode':'P1','robotId':'R1','parms':[{'name_parm':'no','value_parm':'${billno}'},{'name_parm':'fixed','value_parm':'x'}]}", bill));
		QueuedJobs.runNext();

		assertEquals(1, rpa.tasks.size());
		assertEquals(Arrays.asList("P1", "R1", ""), Arrays.asList(rpa.tasks.get(0)).subList(0, 3));
		assertEquals("[{Value=B-1, Name=no}, {Value=x, Name=fixed}]", rpa.tasks.get(0)[3].toString());
		String log = QueryServiceHelper.queryOne("evt_loges", "content", null).getString("content");
		assertTrue(log.contains("task-9"), log);
	}
}
