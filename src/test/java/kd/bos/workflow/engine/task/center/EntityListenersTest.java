/*
 * Exercises the listeners that fire when entities are inserted, updated or deleted through their
 * entity managers inside an engine command, judged by the rows they leave behind. Those rows are
 * wf_job and wf_timerjob for a task created by hand, wf_ruletaskrelation rows, per-user counters
 * in wf_msgquantitysum, and wf_detaillog rows. Each test starts a fresh engine and empties
 * JobQueue, so the counts and queue size reflect only that test. Some tests insert and delete
 * entities directly; others deploy a model for wf_testorder and start or complete processes
 * through ProcessRuns, so the listeners are reached from the engine's own flow.
 */
package kd.bos.workflow.engine.task.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobQueue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

/** The entity listeners, reached by storing entities through their managers in a command. */
class EntityListenersTest {
	/**
	 * Template for one time control, filled with an id, a control type, a duration in hours and
	 * the operation to run.
	 */
	private static final String CONTROL = "{'id':'%s','controlType':'%s','timeType':'hour','duration':%s,"
			+ "'operation':{'operationNumber':'%s','config':'{}'}}";
	private ProcessEngineConfigurationImpl cfg;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		cfg = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		// The queue is static state, cleared so that the size checks count only this test's jobs.
		JobQueue.clear();
	}

	/** Stores a new entity of the manager with the given (property, value) pairs, in a command. */
	private static <T extends Entity> T insert(EntityManager<T> manager, Object... pairs) {
		// Pairs are set directly on the backing dynamic object, so the names must be its stored
		// property names. They must come in twos, because an odd count fails on pairs[i + 1].
		return EngineTestSupport.run(ctx -> {
			T entity = manager.create();
			for (int i = 0; i < pairs.length; i += 2) {
				entity.getDynamicObject().set((String) pairs[i], pairs[i + 1]);
			}
			manager.insert(entity);
			return entity;
		});
	}

	private static <T extends Entity> void delete(EntityManager<T> manager, T entity) {
		EngineTestSupport.run(ctx -> {
			manager.delete(entity);
			// The null return only satisfies the value-returning lambda form that run takes.
			return null;
		});
	}

	private static int quantity(long userId, String type) {
		DynamicObject row = QueryServiceHelper.queryOne("wf_msgquantitysum", "quantity",
				new QFilter[] { new QFilter("userId", "=", userId), new QFilter("type", "=", type) });
		// A missing counter row reads as 0, so a counter that never existed and one lowered to
		// zero look the same.
		return row == null ? 0 : (int) row.getLong("quantity");
	}

	@Test
	void taskCreatedByHandSchedulesRuleAnalysisAndTimersOfDueDatesAhead() {
		// tc1 fires one hour before the due date, tc2 on it, and tc3 two hours after it.
		String controls = String.format(CONTROL, "tc1", "beforeDuration", 1, "pluginExpire") + ","
				+ String.format(CONTROL, "tc2", "onDuration", 0, "sendMessageExpire") + ","
				+ String.format(CONTROL, "tc3", "afterDuration", 2, "autoAuditExpire");
		long procDefId = TestRows.deploy(TestRows.model("{}", "audit1:UserTask:{'expireModel':{'expirebtn':true,'timeControls':[" + controls + "]}}"));
		// The due date is 30 minutes ahead, so tc1's time was 30 minutes ago and it gets no timer,
		// while tc2 and tc3 do.
		Date due = new Date(System.currentTimeMillis() + 30 * 60 * 1000L);
		// executionType byHand is what triggers the rule analysis job; the auto case below gets
		// none.
		Entity task = insert(cfg.getTaskEntityManager(), "processDefinitionId", procDefId, "taskDefinitionKey", "audit1",
				"category", "UserTask", "executionType", "byHand", "businessKey", "B1", "dueDate", due);

		DynamicObject job = QueryServiceHelper.queryOne("wf_job", "jobHandlerType,jobHandlerConfiguration,businessKey", null);
		assertEquals(JobManager.TASK_RULE_ANALYSIS, job.getString("jobHandlerType"));
		assertEquals("{\"taskId\":" + task.getId() + "}", job.getString("jobHandlerConfiguration"));
		assertEquals(1, JobQueue.size(), "sent to the queue after the commit");
		// one hour before the due date is already past: no timer for tc1
		DynamicObjectCollection timers = QueryServiceHelper.query("wf_timerjob", "duedate,jobHandlerType,jobHandlerConfiguration", null, "duedate");
		assertEquals(2, timers.size());
		// Ordered by duedate, so index 0 is tc2 at the due date and index 1 is tc3 two hours
		// later, each within one second.
		assertEquals(due.getTime(), timers.get(0).getDate("duedate").getTime(), 1000);
		assertEquals(due.getTime() + 2 * 3600 * 1000L, timers.get(1).getDate("duedate").getTime(), 1000);
		assertEquals(JobManager.EXPIRE_MODEL_TIMER, timers.get(0).getString("jobHandlerType"));
		assertTrue(timers.get(1).getString("jobHandlerConfiguration").contains("autoAuditExpire"));
	}

	/** Deploys the model of the bill's operation: start, then the user tasks ("id:[participants]"), then the end. */
	private static void deploy(String processType, String operation, String... userTasks) {
		// Two extra slots hold the start and end events. Each entry splits on ":" into an id and
		// participants: for example, "audit:[11,12]" gives
		// audit:UserTask:{'participants':[11,12]}.
		String[] nodes = new String[userTasks.length + 2];
		nodes[0] = "StartSignalEvent1:StartSignalEvent";
		for (int i = 0; i < userTasks.length; i++) {
			String[] task = userTasks[i].split(":");
			nodes[i + 1] = task[0] + ":UserTask:{'participants':" + task[1] + "}";
		}
		nodes[nodes.length - 1] = "end:EndNoneEvent";
		// The model is bound to wf_testorder and the given operation; one test deploys two models
		// and picks between them by the operation it starts.
		ProcessRuns.deploy(TestRows.model("{'processType':'" + processType + "'}", nodes), "wf_testorder", operation);
	}

	private static long submit(String operation) {
		// Every call inserts a new bill, and its id becomes the business key of the process
		// started for the operation.
		long bill = TestRows.insert("wf_testorder", "billno", "B1");
		ProcessRuns.start("wf_testorder", bill, operation, null);
		return bill;
	}

	@Test
	void theEnginesUserTaskIsPutUnderItsParticipantsRulesForItsBill() {
		// Only this rule matches participant 11 and the bill's entity; the other two differ in
		// entity or user, and participant 12 has no rule.
		long rule = TestRows.insert("wf_taskrule", "userId", 11L, "entityNumber", "wf_testorder");
		TestRows.insert("wf_taskrule", "userId", 11L, "entityNumber", "other");
		TestRows.insert("wf_taskrule", "userId", 99L, "entityNumber", "wf_testorder");
		deploy("AuditFlow", "submit", "audit:[11,12]");
		long bill = submit("submit");
		DynamicObjectCollection relations = QueryServiceHelper.query("wf_ruletaskrelation", "ruleId,taskId,userId", null);
		assertEquals(1, relations.size());
		assertEquals(rule, relations.get(0).getLong("ruleId"));
		assertEquals(ProcessRuns.rows("wf_task", "id", "businessKey", String.valueOf(bill)).get(0).getLong("id"), relations.get(0).getLong("taskId"));
		// The new relation also raises user 11's rule counter to 1.
		assertEquals(1, quantity(11, "rule"));
	}

	@Test
	void completingOrWithdrawingTheEnginesTaskTakesItOutOfItsParticipantsToHandleCounts() {
		deploy("AuditFlow", "submit", "audit1:[11,12]", "audit2:[13]");
		long completed = submit("submit");
		long withdrawn = submit("submit");
		// Each of the two bills gives user 12 a task in audit1.
		assertEquals(2, quantity(12, "toHandle"));
		// Completing the first bill's audit1 as user 11 lowers the count of both audit1
		// participants by one and gives user 13 the audit2 task.
		ProcessRuns.complete(completed, 11L, "consent");
		assertEquals(1, quantity(11, "toHandle"));
		assertEquals(1, quantity(12, "toHandle"));
		assertEquals(1, quantity(13, "toHandle"));
		// Withdrawing the second bill removes its audit1 task from both participants, which leaves
		// them at 0.
		EngineTestSupport.run(new UnsubmitBillDealProcessCmd(String.valueOf(withdrawn), new HashMap<>()));
		assertEquals(0, quantity(11, "toHandle"));
		assertEquals(0, quantity(12, "toHandle"));
	}

	@Test
	void taskNotCreatedByHandGetsNoRuleAnalysisJob() {
		insert(cfg.getTaskEntityManager(), "category", "UserTask", "executionType", "auto");
		assertNull(QueryServiceHelper.queryOne("wf_job", "id", null));
		assertEquals(0, JobQueue.size());
	}

	@Test
	void createdAndDeletedEntitiesRaiseAndLowerTheUsersCounts() {
		// Each entity feeds one counter: an identity link feeds toHandle, a comment feeds handled,
		// a rule relation feeds rule, and a transfer handle log feeds the owner's transferHandled.
		Entity link = insert(cfg.getIdentityLinkEntityManager(), "taskId", 1L, "userId", 7L);
		Entity comment = insert(cfg.getCommentEntityManager(), "taskId", 1L, "userId", 7L);
		Entity relation = insert(cfg.getRuleTaskRelationEntityManager(), "taskId", 1L, "userId", 7L, "ruleId", 3L);
		Entity handleLog = insert(cfg.getTaskHandleLogEntityManager(), "taskId", 1L, "ownerId", 7L, "type", "transfer");
		assertEquals(1, quantity(7, "toHandle"));
		assertEquals(1, quantity(7, "handled"));
		assertEquals(1, quantity(7, "rule"));
		assertEquals(1, quantity(7, "transferHandled"));

		delete(cfg.getIdentityLinkEntityManager(), (IdentityLinkEntity) link);
		// The other three are reloaded by id before deleting, while the link is deleted as the
		// inserted object.
		delete(cfg.getCommentEntityManager(), cfg.getCommentEntityManager().findById(comment.getId()));
		delete(cfg.getRuleTaskRelationEntityManager(), cfg.getRuleTaskRelationEntityManager().findById(relation.getId()));
		delete(cfg.getTaskHandleLogEntityManager(), cfg.getTaskHandleLogEntityManager().findById(handleLog.getId()));
		assertEquals(0, quantity(7, "toHandle"));
		assertEquals(0, quantity(7, "handled"));
		assertEquals(0, quantity(7, "rule"));
		assertEquals(0, quantity(7, "transferHandled"));
	}

	@Test
	void deletingAHistoricProcessInstanceLowersTheAppliedCount() {
		// The counter is preset to 2, so the delete's effect shows as 1; "applyed" is the stored
		// type value.
		TestRows.insert("wf_msgquantitysum", "userId", 7L, "type", "applyed", "quantity", 2);
		long id = TestRows.insert("wf_hiprocinst", "startUserId", 7L, "businessKey", "B1");
		delete(cfg.getHistoricProcessInstanceEntityManager(), cfg.getHistoricProcessInstanceEntityManager().findById(id));
		assertEquals(1, quantity(7, "applyed"));
	}

	@Test
	void changedUserOfAnIdentityLinkMovesTheTaskToHandle() {
		IdentityLinkEntity link = (IdentityLinkEntity) insert(cfg.getIdentityLinkEntityManager(), "taskId", 1L, "userId", 7L);
		// The change of user from 7 to 8 is made on the saved link, and the update moves the
		// toHandle count from user 7 to user 8.
		EngineTestSupport.run(ctx -> {
			link.setUserId(8L);
			ctx.getIdentityLinkEntityManager().update(link);
			return null;
		});
		assertEquals(0, quantity(7, "toHandle"));
		assertEquals(1, quantity(8, "toHandle"));
		assertTrue(link.getAttributesModifyRecords().isEmpty(), "the records were used up");
	}

	@Test
	void onlyASavedObjectsChangedAttributeIsRecorded() {
		// It was never inserted, so setting its user leaves no record.
		IdentityLinkEntity unsaved = cfg.getIdentityLinkEntityManager().create();
		unsaved.setUserId(5L);
		assertTrue(unsaved.getAttributesModifyRecords().isEmpty());

		IdentityLinkEntity saved = (IdentityLinkEntity) insert(cfg.getIdentityLinkEntityManager(), "taskId", 1L, "userId", 7L);
		saved.setUserId(7L);
		assertTrue(saved.getAttributesModifyRecords().isEmpty(), "same value");
		saved.setUserId(9L);
		Map<String, AttributeModifyRecord> records = saved.getAttributesModifyRecords();
		assertEquals(7L, records.get("userId").getOldValue());
		assertEquals(9L, records.get("userId").getNewValue());
	}

	@Test
	void theHandlingOfTheEnginesNoCodeTaskIsCopiedToItsDetailLogs() {
		// Both models have the same tasks and differ in process type and operation, so each start
		// picks its model by operation.
		deploy("NoCodeFlow", "submit", "audit1:[7]", "audit2:[8]");
		deploy("AuditFlow", "audit", "audit1:[7]", "audit2:[8]");
		long bill = submit("submit");
		ProcessRuns.complete(bill, 7L, "consent");
		// The AuditFlow run goes through the same handling but must leave no detail log.
		ProcessRuns.complete(submit("audit"), 7L, "consent");
		DynamicObject[] logs = BusinessDataServiceHelper.load("wf_detaillog", "businessKey,activityId,opinion,handleState,executionType", null);
		assertEquals(1, logs.length, "only the no-code flow's task has detail logs");
		DynamicObject log = logs[0];
		assertEquals(String.valueOf(bill), log.getString("businessKey"));
		assertEquals("audit1", log.getString("activityId"));
		assertEquals("consent", log.getLocaleString("opinion").getLocaleValue());
		// The log keeps the handling of audit1 by user 7: consent, handled and byHand.
		assertEquals("handled", log.getString("handleState"));
		assertEquals("byHand", log.getString("executionType"));
	}
}
