/*
 * Tests DefaultEvtJobManager on a fresh engine with the route meta, using a manager built on the
 * default engine's configuration. Jobs are created, sent and moved between the executable, timer
 * and dead-letter tables inside EngineTestSupport.run, and queued() reads back what reached the
 * JobQueue. The tests check the fields a new job gets, that each move works once and returns null
 * when repeated, that messages are queued only after their command ends, and that dead letters of
 * a disabled app are not revived.
 */
package kd.bos.bec.engine.asyncexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.testing.EngineTestSupport;

class DefaultEvtJobManagerTest {
	private ProcessEngineConfigurationImpl cfg;
	private DefaultEvtJobManager manager;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine("meta=meta");
		cfg = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		manager = new DefaultEvtJobManager(cfg);
		// Empties the queue, so messages left from a previous test or from the engine start are
		// not counted.
		JobQueue.clear();
	}

	/**
	 * values alternate field name and value; the object is saved before it is returned, so its
	 * primary key is set.
	 */
	private static DynamicObject save(String entity, Object... values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			o.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	private static Map<String, Object> params(Object... values) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			params.put((String) values[i], values[i + 1]);
		}
		return params;
	}

	/**
	 * Sends the job inside a command and returns that same job, so a call can be nested inside
	 * moveEvtJobToTimerJob.
	 */
	private EvtJobEntity sendJob(EvtJobEntity job) {
		EngineTestSupport.run(ctx -> {
			manager.eventSendMqdirct(Collections.singletonList(job));
			return null;
		});
		return job;
	}

	/** The job maps of the queued messages, taken from the queue. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> queued() {
		// The second poll must be empty, so exactly one message was queued; the job's fields sit
		// under "job" in the message params.
		MessageInfo message = JobQueue.poll();
		assertNull(JobQueue.poll(), "one message");
		return (Map<String, Object>) message.fetchJobInfo().getParams().get("job");
	}

	@Test
	void createdJobsCarryTheEventItsAppTheTraceAndTheRequestContext() {
		// e1 takes its app from its source scmapp; e2 is bound to the entity bill, whose app is
		// fiapp.
		DynamicObject scmApp = save("bos_devportal_bizapp", "number", "scmapp");
		DynamicObject bill = save("bos_entityobject", "number", "bill", "bizappid",
				save("bos_devportal_bizapp", "number", "fiapp").getPkValue());
		DynamicObject e1 = save("evt_event", "number", "e1", "source", scmApp.getPkValue(), "passoperparam", true);
		save("evt_event", "number", "e2", "entity", bill.getPkValue());
		String trace = RequestContext.get().getTraceId();
		// The events listed for the request's trace are expected to come back as eventBizkeyLine.
		EvtCacheHelper.setSourceEvtsByTrace(trace, new String[] { "evt-a" });
		EvtJobEntity running = new EvtJobEntityImpl();
		running.setId(77L);
		// A running job with id 77 on this thread should become the new job's srcJobId.
		WfTraceType.getOrCreate().setJobInfo(running);

		EvtJobEntity job = manager.createEventDispatchJob(params("eventNumber", "e1", "biztraceno", "b1"),
				params("op", "audit"));
		// Clears the thread's trace, so job 77 does not reach later jobs or tests.
		WfTraceType.getOrCreate().clear();
		// The expected values: handler async-event-dispatch, type event, 3 retries, srcJobId 77,
		// process instance id set to e1's key, app scmapp, source wf, state created, the request's
		// trace and biz trace b1.
		assertEquals(Arrays.asList("async-event-dispatch", "event", 3, 77L, e1.getPkValue(), "scmapp", "wf", "created", trace, "b1"),
				Arrays.asList(job.getJobHandlerType(), job.getJobType(), job.getRetries(), job.getSrcJobId(),
						job.getProcessInstanceId(), job.getAppNumForSubApp(), job.getSource(), job.getState(),
						job.getRootTraceNo(), job.getBizTraceNo()));
		assertEquals(cfg.getAsyncExecutor().getLockOwner(), job.getLockOwnerId());
		// The lock is owned by the async executor and runs more than four minutes ahead.
		assertTrue(job.getLockExpirationTime().getTime() > System.currentTimeMillis() + 4 * 60_000L);
		JSONObject payload = JSON.parseObject(job.getJobHandlerConfiguration());
		assertEquals("evt-a", payload.getString("eventBizkeyLine"));
		// The operation params are kept because e1 was saved with passoperparam true.
		assertEquals("audit", payload.getJSONObject("becEventOperationParams").getString("op"));
		assertEquals("zh_CN", payload.getJSONObject("_requestContext_").getString("srcLang"));

		EvtJobEntity byEntity = manager.createEventDispatchJob(params("eventNumber", "e2"), params("op", "audit"));
		assertEquals("fiapp", byEntity.getAppNumForSubApp());
		// e2 has no passoperparam, so its payload leaves the params out, while its app comes from
		// its entity.
		assertFalse(JSON.parseObject(byEntity.getJobHandlerConfiguration()).containsKey("becEventOperationParams"));
		// e9 is not saved; eventParamsId "5" becomes process instance id 5, the given app is kept,
		// and null operation params are accepted.
		EvtJobEntity preset = manager.createEventDispatchJob(params("eventNumber", "e9", "eventParamsId", "5",
				"appNumForSubApp", "hrapp"), null);
		assertEquals(Arrays.asList(5L, "hrapp"), Arrays.asList(preset.getProcessInstanceId(), preset.getAppNumForSubApp()));

		EventDispatchContext context = new EventDispatchContext();
		context.setSubscriptionConfig("{\"batch\":true}");
		context.setSrcLang("en_US");
		// The common job stores the context as JSON: the context's own srcLang is kept, and the
		// account id is taken from the request.
		EvtJobEntity common = manager.createCommonEvtJob(context, "event-send-message");
		EventDispatchContext stored = SerializationUtils.fromJsonString(common.getJobHandlerConfiguration(), EventDispatchContext.class);
		assertEquals("{\"batch\":true}", stored.getSubscriptionConfig());
		assertEquals("en_US", stored.get_requestContext_().get("srcLang"));
		assertEquals(RequestContext.get().getAccountId(), stored.get_requestContext_().get("accountId"));
	}

	@Test
	void jobsMoveBetweenExecutableAndTimerOnceAndAreQueuedAfterTheirCommand() {
		EvtJobEntity job = manager.createCommonEvtJob(new EventDispatchContext(), "event-send-message");
		// A one-element array lets the lambda hand out the queue size.
		int[] queuedInside = new int[1];
		EngineTestSupport.run(ctx -> {
			manager.eventSendMqdirct(Collections.singletonList(job));
			queuedInside[0] = JobQueue.size();
			return null;
		});
		// Nothing was queued while the command ran; the message appears only after it ends.
		assertEquals(0, queuedInside[0]);
		Map<String, Object> sent = queued();
		assertEquals(Arrays.asList(job.getId(), "wf", "event", "event-send-message"),
				Arrays.asList(sent.get("id"), sent.get("source"), sent.get("jobType"), sent.get("jobHandlerType")));
		assertTrue(QueryServiceHelper.exists("evt_job", job.getId()));

		// The timer job's id equals the executable job's root job id.
		EvtTimerJobEntity timer = EngineTestSupport.run(ctx -> manager.moveEvtJobToTimerJob(job));
		assertEquals(job.getRootJobId(), timer.getId());
		// A second move of the same job returns null.
		assertNull(EngineTestSupport.run(ctx -> manager.moveEvtJobToTimerJob(job)));

		// The move back creates a created job rooted at the timer id, removes the timer row and
		// queues the new job.
		EvtJobEntity back = EngineTestSupport.run(ctx -> manager.moveEvtTimerJobToExecutableJob(timer, new StringBuilder()));
		assertEquals(Arrays.asList(timer.getId(), "created"), Arrays.asList(back.getRootJobId(), back.getState()));
		assertFalse(QueryServiceHelper.exists("evt_timerjob", timer.getId()));
		assertTrue(QueryServiceHelper.exists("evt_job", back.getId()));
		assertEquals(back.getId(), queued().get("id"));
		assertNull(EngineTestSupport.run(ctx -> manager.moveEvtTimerJobToExecutableJob(timer, new StringBuilder())));

		EvtTimerJobEntity again = EngineTestSupport.run(ctx -> manager.moveEvtJobToTimerJob(back));
		// While another holder owns the job's execute lock, the batch move leaves the timer in
		// place, and it accepts a null entry in the list.
		try (DLock running = DLock.create("wf/jobexecute/" + again.getId(), "run")) {
			running.tryLock();
			assertNull(EngineTestSupport.run(ctx -> manager.moveEvtTimerJobToExecutableJobs(Arrays.asList(again, null))));
			assertTrue(QueryServiceHelper.exists("evt_timerjob", again.getId()));
		}
		// The lock is released when the try block ends, so this batch moves the timer and queues a
		// job rooted at it.
		EngineTestSupport.run(ctx -> manager.moveEvtTimerJobToExecutableJobs(Collections.singletonList(again)));
		assertFalse(QueryServiceHelper.exists("evt_timerjob", again.getId()));
		assertEquals(again.getId(), cfg.getEvtJobEntityManager().findById((Long) queued().get("id")).getRootJobId());
	}

	@Test
	void deadLettersKeepTheErrorAndComeBackOnceUnlessTheirAppIsDisabled() {
		save("bos_devportal_bizapp", "number", "offapp", "disabled", true);
		// Builds one timer for a common job and one for a job naming the disabled app offapp.
		EvtTimerJobEntity timer = EngineTestSupport.run(ctx -> manager.moveEvtJobToTimerJob(
				sendJob(manager.createCommonEvtJob(new EventDispatchContext(), "event-send-message"))));
		EvtTimerJobEntity offTimer = EngineTestSupport.run(ctx -> manager.moveEvtJobToTimerJob(
				sendJob(manager.createEventDispatchJob(params("eventNumber", "e9", "eventParamsId", "5", "appNumForSubApp", "offapp"), null))));
		// Drops the messages queued by sendJob.
		JobQueue.clear();
		// An anonymous subclass, so that its initializer can set solution.
		WFEngineException error = new WFEngineException(new IllegalStateException("boom"), new ErrorCode("bos.wf.evt", "event failed")) {
			private static final long serialVersionUID = 1L;
			{
				solution = "check the subscription";
			}
		};

		// While a lock count is held under the timer's string key, the dead-letter move returns
		// null; once it is removed, the move goes ahead.
		EvtCacheHelper.putLockInc("moveEvtJobToDeadLetterJob", timer.toString(), 60);
		assertNull(EngineTestSupport.run(ctx -> manager.moveEvtJobToDeadLetterJob(timer, error)));
		EvtCacheHelper.removeLockId("moveEvtJobToDeadLetterJob", timer.toString());
		EvtDeadLetterJobEntity dead = EngineTestSupport.run(ctx -> manager.moveEvtJobToDeadLetterJob(timer, error));
		DynamicObject row = BusinessDataServiceHelper.loadSingle(timer.getId(), "evt_deadletterjob");
		// The row keeps the error code, type engine, the solution and the cause's message.
		assertEquals(Arrays.asList("bos.wf.evt", "engine", "check the subscription", "boom"), Arrays.asList(row.getString("errorCode"),
				row.getString("errorType"), row.getString("solution"), row.getString("exceptionMessage")));
		assertTrue(row.getString("exceptionStackMessage").contains("IllegalStateException: boom"));
		assertFalse(QueryServiceHelper.exists("evt_timerjob", timer.getId()));
		assertNull(EngineTestSupport.run(ctx -> manager.moveEvtJobToDeadLetterJob(timer, error)));

		WorkflowDevopsService devops = WorkflowDevopsService.create();
		// The fail indicator is read before the revive, which is expected to lower it by one.
		long failed = devops.getIndicatorValue("becAsyncMessage", "fail");
		EvtJobEntity revived = EngineTestSupport.run(ctx -> manager.moveDeadLetterJobToExecutableEvtJob(dead, 5));
		// The revived job takes the retries given and is rooted at the dead letter's id.
		assertEquals(Arrays.asList(5, dead.getId()), Arrays.asList(revived.getRetries(), revived.getRootJobId()));
		assertFalse(QueryServiceHelper.exists("evt_deadletterjob", dead.getId()));
		assertEquals(revived.getId(), queued().get("id"));
		assertEquals(failed - 1, devops.getIndicatorValue("becAsyncMessage", "fail"));
		assertNull(EngineTestSupport.run(ctx -> manager.moveDeadLetterJobToExecutableEvtJob(dead, 5)));

		EvtDeadLetterJobEntity offDead = EngineTestSupport.run(ctx -> manager.moveEvtJobToDeadLetterJob(offTimer, error));
		// A dead letter of a disabled app is not revived: the call returns null, the row stays and
		// nothing is queued.
		assertNull(EngineTestSupport.run(ctx -> manager.moveDeadLetterJobToExecutableEvtJob(offDead, 5)));
		assertTrue(QueryServiceHelper.exists("evt_deadletterjob", offDead.getId()));
		assertEquals(0, JobQueue.size());
	}
}
