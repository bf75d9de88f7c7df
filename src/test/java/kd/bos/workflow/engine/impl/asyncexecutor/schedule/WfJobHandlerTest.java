/*
 * Runs event and workflow jobs end to end through an in-process scheduler queue. Each test queues
 * jobs, polls and runs their messages, then checks the persisted job rows, timer jobs, dead
 * letters and history records. Setup starts an engine with the route setting "scm=biz" and clears
 * the shared job queue, sent messages and RPA tasks. It also registers the RPA dispatch target
 * without an implementation and adds enabled user 11 as the message receiver. The lock-strategy
 * tests use two threads coordinated by the entered and release latches. A job auditing the bill
 * "slow" blocks inside its audit, so a second job with the same lock key runs while the first
 * holds it.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler;
import kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.rpa.RpaService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobQueue;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.clean.cleaner.DeadLetterJobCleaner;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.QueuedJobs;
import kd.bos.workflow.testing.TestRows;

class WfJobHandlerTest {
	/**
	 * RPA job content; String.format fills procCode, which rpaTasks later reads back to show which
	 * RPA jobs ran and in what order.
	 */
	private static final String RPA = "{'procCode':'%s','robotId':'R1','parms':[]}";
	private ProcessEngineConfigurationImpl cfg;

	/**
	 * Synchronised because the audit handler appends from both the holder thread and the test
	 * thread.
	 */
	private final List<String> audited = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Counted down when the "slow" audit has started, which tells runHolding that the lock key is
	 * held.
	 */
	private final CountDownLatch entered = new CountDownLatch(1);
	/**
	 * Kept closed by the test until it lets the "slow" audit finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine("scm=biz");
		cfg = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		JobQueue.clear();
		MessageCenterServiceHelper.getSentMessages().clear();
		// Registered with a null service, so an RPA job fails with "no service registered for
		// rpac/rpacp/RpaService" until the host services are registered.
		DispatchServiceHelper.register("rpac", "rpacp", "RpaService", null);
		RpaService.getTasks().clear();
		// User 11 is the receiver named in the send-message job content below and a participant of
		// the workflow test's user task.
		TestRows.insert("bos_user", "id", 11L, "enable", "1");
	}

	private static List<String> rpaTasks() {
		return RpaService.getTasks().stream().map(task -> task.procCode).collect(Collectors.toList());
	}

	private static EvtJobEntity sendMessageJob() {
		// Queues a send-message job for bill 1 of tst_evtbill that sends "hello" to user 11.
		return QueuedJobs.queue(EventSendMsgJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill",
				"{'receivervalue':'[{\\'type\\':\\'user\\',\\'value\\':[11]}]','content':'hello'}", 1L));
	}

	/** The audit of a new bill by an event job of the strategy; the audit of the bill "slow" waits until released. */
	private EvtJobEntity auditJob(String billno, RepeatJobModel.JobLockedStrategy strategy) {
		// Each call registers the same audit handler again. The handler reads the bill's billno by
		// primary key and records it, and for "slow" it signals entered and then blocks until
		// release opens.
		OperationServiceHelper.register("tst_evtbill", "audit", (pk, option) -> {
			String audit = QueryServiceHelper.queryOne("tst_evtbill", "billno", new QFilter[] { new QFilter("id", "=", pk) }).getString("billno");
			audited.add(audit);
			if ("slow".equals(audit)) {
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// Turns an interrupted wait into a failure of the audit itself.
					throw new IllegalStateException(e);
				}
			}
		});
		// Inserts a new bill and queues an audit job for it. The repeat setting gives every such
		// job the lock key k1 and embeds the strategy by its string form, so two jobs from this
		// method always contend for one key.
		return QueuedJobs.queue(ExecuteOperationJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill",
				"{'evententity':'tst_evtbill','entityrange':'currententity','operation':'audit'}", TestRows.insert("tst_evtbill", "billno", billno)),
				job -> job.setRepeat("{\"lockKey\":\"k1\",\"repeatJobStrategy\":\"" + strategy + "\"}"));
	}

	@Test
	void aQueuedJobRunsOnceAndItsRowShowsItFinished() {
		EvtJobEntity job = sendMessageJob();
		// Keeps the message that was run so it can be delivered a second time below.
		MessageInfo message = QueuedJobs.runNext();
		Object[] row = QueuedJobs.row(job.getId(), "state", "success", "retries", "executor");
		// A job created without setRetries finishes as completed and successful, with 3 retries
		// left.
		assertEquals(Arrays.asList("completed", true, 3), Arrays.asList(row).subList(0, 3));
		assertFalse(((String) row[3]).trim().isEmpty());
		assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());

		// Delivering the same message again sends no second message, so a completed job is not
		// executed twice.
		QueuedJobs.run(message);
		assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
	}

	@Test
	void aFailingJobWaitsAsATimerJobThenBecomesADeadLetterWhichTheDevopsRepairRequeues() {
		// The job starts with 2 retries. The first failed run leaves 1 retry and a timer job; the
		// second failure uses up the last retry and turns the job into a dead letter.
		EvtJobEntity job = QueuedJobs.queue(EventExecuteRPAJobHandler.TYPE,
				QueuedJobs.entityEvent("tst_evtbill", String.format(RPA, "p"), 1L), j -> j.setRetries(2));
		QueuedJobs.runNext();
		Object[] row = QueuedJobs.row(job.getId(), "state", "success", "retries", "exceptionMessage");
		assertEquals(Arrays.asList("errored", false, 1), Arrays.asList(row).subList(0, 3));
		assertTrue(((String) row[3]).contains("no service registered for rpac/rpacp/RpaService"));
		EvtTimerJobEntity timer = cfg.getEvtTimerJobEntityManager().findById(job.getId());
		assertEquals(1, timer.getRetries());
		// The retry timer is due in the future, so nothing runs it until it is moved below.
		assertTrue(timer.getDuedate().getTime() > System.currentTimeMillis());

		// Moves the timer job straight into an executable job, so the retry runs now instead of at
		// its due date.
		EngineTestSupport.run(ctx -> new DefaultEvtJobManager(cfg).moveEvtTimerJobToExecutableJob(timer, null));
		QueuedJobs.runNext();
		assertNull(cfg.getEvtTimerJobEntityManager().findById(job.getId()));
		assertEquals("engine", QueryServiceHelper.queryOne("evt_deadletterjob", "errorType", null).getString("errorType"));
		// The dead letter has errorType "engine", and no further job is queued for it.
		assertNull(JobQueue.poll());

		// After host services are registered, the RPA call succeeds, as the final rpaTasks check
		// shows.
		HostExample.registerServices();
		// The devops recovery job removes the dead letter and queues the job again; running that
		// queued message records task "p".
		QueuedJobs.run(devopsMessage("async-devops-recoversyserror-job", 0L));
		assertFalse(QueryServiceHelper.exists("evt_deadletterjob", job.getId()));
		QueuedJobs.runNext();
		assertEquals(Collections.singletonList("p"), rpaTasks());
	}

	@Test
	void theHostsIdlePassRetriesDueEventTimersAndRequeuesEventJobsWhoseLockExpired() {
		// This RPA job fails because no service is registered yet, leaving a timer job for its
		// retry.
		QueuedJobs.queue(EventExecuteRPAJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill", String.format(RPA, "p"), 1L));
		QueuedJobs.runNext();
		// Its lock expiry is one second in the past, so the idle pass treats the job as abandoned.
		EvtJobEntity stale = QueuedJobs.queue(EventExecuteRPAJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill", String.format(RPA, "q"), 1L),
				job -> job.setLockExpirationTime(new Date(System.currentTimeMillis() - 1000L)));
		// Empties the queue so the size check below counts only the jobs that the idle pass
		// queues.
		JobQueue.clear();
		HostExample.registerServices();
		EngineTestSupport.run(ctx -> {
			EvtTimerJobEntity timer = ctx.getEvtTimerJobEntityManager().findByQueryFilters(null).get(0);
			// Moves the only timer's due date to the epoch so the idle pass finds it due.
			timer.setDuedate(new Date(0));
			ctx.getEvtTimerJobEntityManager().update(timer);
			return null;
		});

		HostExample.acquireJobs();
		// One message for the due timer and one for the job whose lock expired.
		assertEquals(2, JobQueue.size());
		QueuedJobs.runNext();
		QueuedJobs.runNext();
		// Job "p" from the timer runs before job "q" from the expired lock, both now succeeding
		// with the registered services.
		assertEquals(Arrays.asList("p", "q"), rpaTasks());
		assertTrue(cfg.getEvtTimerJobEntityManager().findByQueryFilters(null).isEmpty());
		assertEquals(2, QueryServiceHelper.query("evt_job", "id", new QFilter[] { new QFilter("state", "=", "completed") }).size());
		assertEquals("completed", QueuedJobs.row(stale.getId(), "state")[0]);
	}

	@Test
	void aWorkflowJobThatFailsOnEveryTryEndsAsADeadLetterWhichTheCleanerKeepsAsAFailedJobWhenItsProcessEnds() {
		// Sets the dead-letter cleaner to run immediately, so the dead letter is handled as soon
		// as its process ends.
		TestRows.insert("wf_cleandynamicconfig", "cleanMode", "immediate", "cleaner", DeadLetterJobCleaner.class.getName());
		long bill = TestRows.insert("wf_testorder", "billno", "B1");
		// The user task's expiry control runs after a duration of one hour and calls an operation
		// that does not exist, so every run of the expiry job fails.
		ProcessRuns.deploy(TestRows.model("{'process_id':'p','name':'P'}", "start:StartSignalEvent",
				"audit:UserTask:{'name':'Audit','participants':[11],'expireModel':{'expirebtn':true,'expireTime':'1','timeControls':[{'id':'tc1',"
						+ "'controlType':'onDuration','timeType':'hour','duration':1,'operation':{'operationNumber':'noSuchOperation'}}]}}",
				"end:EndNoneEvent"), "wf_testorder", "submit");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		// Reads the devops dead-letter creation counter before the failures, so the check below
		// measures an increase of exactly one.
		long created = WorkflowDevopsService.create().getIndicatorValue("entityCreated", "wf_deadletterjob");

		// the expiry job fails on each of its three tries, waiting as a timer job between them
		assertEquals(Arrays.asList(1, 1, 1, 0), Arrays.asList(QueuedJobs.runDueTimers(), QueuedJobs.runDueTimers(), QueuedJobs.runDueTimers(),
				QueuedJobs.runDueTimers()));
		// Only one dead letter exists, so queryOne with no filter returns the expiry job's dead
		// letter.
		DynamicObject dead = QueryServiceHelper.queryOne("wf_deadletterjob", "id,jobHandlerType,exceptionMessage,errorType,name,elementName", null);
		assertEquals(Arrays.asList("expire-model-timer", "no expiry operation [noSuchOperation]", "engine", "P", "Audit"),
				Arrays.asList(dead.getString("jobHandlerType"), dead.getString("exceptionMessage"), dead.getString("errorType"),
						dead.getString("name"), dead.getString("elementName")));
		// The devops indicator counted exactly one new dead letter.
		assertEquals(created + 1, WorkflowDevopsService.create().getIndicatorValue("entityCreated", "wf_deadletterjob"));

		// Completing the only task ends the process, which triggers the immediate cleaner.
		EngineTestSupport.run(ctx -> {
			TaskEntity task = ctx.getTaskEntityManager().findByQueryFilters(null).get(0);
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(task, "consent", new LocaleString("ok"));
			return null;
		});
		// The cleaner removes the dead letter and keeps it as a failed job under the same id, with
		// the bill id as business key.
		assertFalse(QueryServiceHelper.exists("wf_deadletterjob", dead.getLong("id")));
		DynamicObject failed = BusinessDataServiceHelper.loadSingle(dead.getLong("id"), "wf_failedjob");
		assertEquals(Arrays.asList(String.valueOf(bill), "expire-model-timer", "P"), Arrays.asList(failed.getString("businessKey"),
				failed.getString("handlerType"), failed.getLocaleString("name").getLocaleValue()));
	}

	private static MessageInfo devopsMessage(String type, Long id) {
		// Builds a scheduler message addressed to "devops". Its "job" parameter map carries the
		// handler type and id that the devops service reads.
		Map<String, Object> job = new HashMap<>();
		job.put("jobHandlerType", type);
		job.put("id", id);
		JobInfo info = new JobInfo();
		info.getParams().put("job", job);
		return new MessageInfo("devops", info);
	}

	@Test
	void aTestMessageComesBackToTheDevopsService() {
		QueuedJobs.run(devopsMessage("async-devops-testmqschedule-job", 42L));
		// After the test message comes back to the devops service, the indicator keyed by the id
		// "42" reads 1.
		assertEquals(1, WorkflowDevopsService.create().getIndicatorValue("testingMsgJobToMq", "42"));
	}

	/** Runs the first job's message on another thread until its audit has begun. */
	private Thread runHolding(MessageInfo message) throws InterruptedException {
		// Copies the test thread's account into the new thread's request context so the job runs
		// under the same account.
		String account = RequestContext.get().getAccountId();
		Thread holder = new Thread(() -> {
			RequestContext.getOrCreate().setAccountId(account);
			QueuedJobs.run(message);
		});
		holder.start();
		// Returns only after the "slow" audit has begun, so the caller's next job meets key k1
		// already held.
		entered.await();
		return holder;
	}

	@Test
	void aDiscardJobIsDroppedWhileAJobOfItsTypeHoldsTheKey() throws InterruptedException {
		auditJob("slow", RepeatJobModel.JobLockedStrategy.DISCARD);
		EvtJobEntity second = auditJob("second", RepeatJobModel.JobLockedStrategy.DISCARD);
		// The first queued job, the "slow" audit, is polled and held on another thread.
		Thread holder = runHolding(JobQueue.poll());
		// Runs the second job while k1 is held; under DISCARD it is dropped without auditing.
		QueuedJobs.runNext();
		release.countDown();
		holder.join();

		assertEquals(Collections.singletonList("slow"), audited);
		Object[] row = QueuedJobs.row(second.getId(), "state", "exceptionMessage");
		// The dropped job is still marked completed, with the discard reason as its exception
		// message.
		assertEquals(Arrays.asList("completed", "[discard because of another job thread locked]"), Arrays.asList(row));
	}

	@Test
	void aSerialJobWaitsForTheHolderOfItsKeyAndIsThenQueuedAgain() throws InterruptedException {
		auditJob("slow", RepeatJobModel.JobLockedStrategy.SERIAL);
		EvtJobEntity second = auditJob("second", RepeatJobModel.JobLockedStrategy.SERIAL);
		Thread holder = runHolding(JobQueue.poll());
		QueuedJobs.runNext();
		// Under SERIAL the second job neither runs nor is queued while k1 is held.
		assertEquals(0, JobQueue.size());
		release.countDown();
		holder.join();

		// Once the holder finishes, the waiting job is queued once more, and it then audits after
		// "slow".
		assertEquals(1, JobQueue.size());
		QueuedJobs.runNext();
		assertEquals(Arrays.asList("slow", "second"), audited);
		assertEquals("completed", QueuedJobs.row(second.getId(), "state")[0]);
	}

	@Test
	void aJobWhoseChainAnotherJobIsRunningIsQueuedAgainAndRunsAfterIt() throws InterruptedException {
		EvtJobEntity first = auditJob("slow", RepeatJobModel.JobLockedStrategy.SERIAL);
		// This send-message job is given the held job as its root job, so it belongs to the same
		// chain even though it uses no lock key.
		EvtJobEntity next = QueuedJobs.queue(EventSendMsgJobHandler.TYPE, QueuedJobs.entityEvent("tst_evtbill",
				"{'receivervalue':'[{\\'type\\':\\'user\\',\\'value\\':[11]}]','content':'hello'}", 1L), job -> job.setRootJobId(first.getId()));
		Thread holder = runHolding(JobQueue.poll());
		QueuedJobs.runNext();
		release.countDown();
		holder.join();

		// The chained job is queued again after its root finishes, and on that run it sends its
		// one message.
		assertEquals(1, JobQueue.size());
		QueuedJobs.runNext();
		assertEquals("completed", QueuedJobs.row(next.getId(), "state")[0]);
		assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
	}

	@Test
	void aJobOfABusinessRouteIsRecordedInTheJobHistoryAndRemovedFromItsRoute() {
		EvtJobEntity job = EngineTestSupport.run(ctx -> {
			// Builds a common send-message job and gives it an ORM id. The job DAO then inserts it
			// with the operation "audit", entity tst_evtbill and the business route "scm".
			EvtJobEntity j = new DefaultEvtJobManager(cfg).createCommonEvtJob(QueuedJobs.entityEvent("tst_evtbill",
					"{'receivervalue':'[{\\'type\\':\\'user\\',\\'value\\':[11]}]','content':'hello'}", 1L), EventSendMsgJobHandler.TYPE);
			j.setId(ORM.create().genLongId(j.getDynamicObject().getDataEntityType()));
			new EvtJobDAO().insert(Collections.singletonList(j), "audit", "tst_evtbill", "scm");
			return j;
		});
		// Sends the job to the queue directly instead of through the job manager's own enqueue
		// path.
		JobUtil.sendJobToMQ(job);
		QueuedJobs.runNext();

		assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
		// The job's record on the scm route is removed after it runs; the query yields -1 only if
		// it returns no count row.
		assertEquals(0L, (long) DB.query(DBRoute.of("scm"), "select count(*) from t_evt_jobrecord", new Object[0],
				rs -> rs.next() ? rs.getLong(1) : -1L));
		// The history row keeps the outcome of the job and the route it came from as its source.
		DynamicObject history = QueryServiceHelper.queryOne("wf_historicjobrecord", "state,success,source",
				new QFilter[] { new QFilter("id", "=", job.getId()) });
		assertEquals(Arrays.asList("completed", true, "scm"),
				Arrays.asList(history.get("state"), history.get("success"), history.get("source")));
	}
}
