/*
 * Tests three listeners: one that posts process start and end messages, one that restarts a
 * rejected process, and an after-commit task listener whose failure is dispatched as an event.
 * Each test deploys a model for wf_testorder and starts it for the bill that startEngine inserts.
 * It then checks the outcome through table rows, the job queue, the sent-message list or CALLS.
 * CALLS is static and shared with AfterCommitListener, so startEngine clears it together with the
 * job queue and the sent messages, after the engine has been restarted.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import static kd.bos.workflow.testing.ProcessRuns.deploy;
import static kd.bos.workflow.testing.ProcessRuns.rows;
import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.QueuedJobs;

class ProcessListenersTest {
	/**
	 * The listener appears in the model only as a class name, so this static list is how its calls
	 * reach the test. startEngine empties it before each test.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	/** Notes what it sees after commit; fails when its parameters say so. */
	public static class AfterCommitListener implements TaskListener {
		private static final long serialVersionUID = 1L;

		@Override
		public void afterHandleTask(TaskEntity task, String eventName, Map<String, Object> params) {
			// "fail" comes from the listener's 'params' in the model, which only the second
			// deployment of the third test sets.
			if (params.containsKey("fail")) {
				throw new IllegalStateException("listener failed");
			}
			// Records the dispatched event name, the task's and the execution's event names, and
			// whether the task row already exists in wf_task. For example,
			// "create:create:create:true" shows the task was already committed when the listener
			// ran.
			CALLS.add(eventName + ":" + task.getEventName() + ":" + task.getExecution().getEventName() + ":" + QueryServiceHelper.exists("wf_task", task.getId()));
		}
	}

	/**
	 * Id of the wf_testorder row inserted before each test; the tests pass it as the bill and use
	 * it as the business key.
	 */
	private long bill;

	@BeforeEach
	void startEngine() {
		// The fresh engine comes first, so the clears below act on the new engine's queue and
		// message list.
		EngineTestSupport.startFreshEngine();
		JobQueue.clear();
		CALLS.clear();
		MessageCenterServiceHelper.getSentMessages().clear();
		bill = insert("wf_testorder", "billno", "B1");
	}

	/**
	 * Takes its arguments in pairs of event and class and builds process-level JSON. For example,
	 * ("start","A","end","B") gives executionListeners
	 * [{'event':'start','implementation':'A'},{'event':'end','implementation':'B'}]. An odd count
	 * fails at eventAndClass[i + 1].
	 */
	private static String listeners(String... eventAndClass) {
		StringBuilder json = new StringBuilder("{'process_id':'p','name':'P','executionListeners':[");
		for (int i = 0; i < eventAndClass.length; i += 2) {
			// A comma goes before every entry except the first.
			json.append(i == 0 ? "" : ",").append("{'event':'").append(eventAndClass[i]).append("','implementation':'")
					.append(eventAndClass[i + 1]).append("'}");
		}
		return json.append("]}").toString();
	}

	@Test
	void theMessageChannelListenerSendsTheStartAndEndOfAProcessInstance() {
		String listener = MessageChannelProcessListener.class.getName();
		// The same listener class is attached to both the start and the end of the process.
		deploy(model(listeners("start", listener, "end", listener), "start:StartSignalEvent", "end:EndNoneEvent"), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		// The null filter works because only one process instance exists in the fresh engine.
		Object procInstId = QueryServiceHelper.queryOne("wf_hiprocinst", "id", null).get("id");
		List<String> sent = new ArrayList<>();
		for (MessageInfo message : MessageCenterServiceHelper.getSentMessages()) {
			sent.add(message.getType() + ":" + message.getParams().get("eventName") + ":" + message.getParams().get("processInstanceId"));
		}
		// The start message must come before the end message, and both must carry the same
		// instance id.
		assertEquals(Arrays.asList("processInstanceEvent:start:" + procInstId, "processInstanceEvent:end:" + procInstId), sent);
	}

	@Test
	void aRejectedProcessStartsAgainForItsBillWithTheSavedVariables() {
		deploy(model(listeners("end", RestartProcessListener.class.getName()), "start:StartSignalEvent", "audit:UserTask:{'name':'Audit'}",
				"end:EndNoneEvent"), "wf_testorder", "submit");
		// "amount" is the variable the restarted instance is expected to carry over.
		ProcessRuns.start("wf_testorder", bill, "submit", Collections.singletonMap("amount", "5"));
		EngineTestSupport.run(ctx -> {
			TaskEntity task = ctx.getTaskEntityManager().findByQueryFilters(null).get(0);
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(task, "reject", new LocaleString("again"));
			// Inside the command that ends the process, no restart job is queued yet.
			assertEquals(0, JobQueue.size());
			return null;
		});
		// The restart job appears only after the command has finished.
		assertEquals(1, JobQueue.size());
		QueuedJobs.runNext();
		List<DynamicObject> instances = rows("wf_hiprocinst", "id,endTime", "businessKey", String.valueOf(bill));
		assertEquals(2, instances.size());
		// The second row is taken as the restarted instance; it is found waiting again at "audit".
		long restarted = instances.get(1).getLong("id");
		assertEquals("audit", rows("wf_execution", "activityId", "id", restarted).get(0).getString("activityId"));
		assertEquals("5", QueryServiceHelper.queryOne("wf_variable", "textValue",
				new QFilter[] { new QFilter("processInstanceId", "=", restarted), new QFilter("name", "=", "amount") }).getString("textValue"));
	}

	@Test
	void anAfterCommitTaskListenerRunsInANewTransactionAndItsFailureIsDispatched() {
		// %s lets the second deployment add extra listener properties; 'onTransaction':'committed'
		// makes the listener run after commit.
		String audit = "audit:UserTask:{'name':'Audit','taskListeners':[{'event':'create','implementation':'" + AfterCommitListener.class.getName()
				+ "','onTransaction':'committed'%s}]}";
		deploy(model("{'process_id':'p'}", "start:StartSignalEvent", String.format(audit, "")), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		// The listener ran once, for the task's create event.
		assertEquals(Collections.singletonList("create:create:create:true"), CALLS);

		List<ActivitiAsyncMessageEvent> failures = new ArrayList<>();
		// Collects JOB_EXECUTION_FAILURE events; isFailOnException false keeps an error in this
		// collector from failing the dispatch.
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getEventDispatcher().addEventListener(new ActivitiEventListener() {
			@Override
			public void onEvent(ActivitiEvent event) {
				failures.add((ActivitiAsyncMessageEvent) event);
			}

			@Override
			public boolean isFailOnException() {
				return false;
			}
		}, ActivitiEventType.JOB_EXECUTION_FAILURE);
		// A second deployment, under operation "fail", adds params {'fail':true}, so the listener
		// throws.
		deploy(model("{'process_id':'p'}", "start:StartSignalEvent", String.format(audit, ",'params':{'fail':true}")), "wf_testorder", "fail");
		JobEntity job = ProcessRuns.start("wf_testorder", bill, "fail", null).get(0);
		assertEquals(1, failures.size());
		// The event names the job returned by start and the activity of the failing listener.
		assertEquals(Arrays.asList("listenerErrorWhenCommit", job.getId(), "audit"),
				Arrays.asList(failures.get(0).getName(), failures.get(0).getJobId(), failures.get(0).getActivityId()));
		// The job itself still ends "completed"; the listener's exception is reported through the
		// event, and the job is not failed.
		assertEquals("completed", rows("wf_job", "state", "id", job.getId()).get(0).getString("state"));
		assertTrue(failures.get(0).getCause() instanceof IllegalStateException);
	}
}
