/*
 * Tests EvtJobDAO on the business routes scm and hr, which the string given to startFreshEngine
 * configures before each test. Jobs come from job(), and cell reads single columns straight from
 * t_evt_jobrecord to check what the DAO wrote. The first test covers creating the table on the
 * first insert and the find methods. The second covers the update forms and deleteJob.
 */
package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.testing.EngineTestSupport;

/** EvtJobDAO on business routes (scm, hr) whose databases are not the workflow database. */
class EvtJobDAOTest {
	/**
	 * The route the assertions query directly, apart from the DAO.
	 */
	private static final DBRoute SCM = DBRoute.of("scm");
	private final EvtJobDAO dao = new EvtJobDAO();

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine("scm=biz;;hr=hr");
	}

	@AfterEach
	void clear() {
		// Removes the fetch limit the first test sets, so it does not carry into the next test.
		System.clearProperty("acquireCountBec");
	}

	/** A job as the job manager builds it, locked until lockedFor ms from now (negative: expired). */
	static EvtJobEntity job(long id, long lockedFor, String state) {
		EvtJobEntity job = new EvtJobEntityImpl();
		job.setId(id);
		job.setJobType("event");
		job.setJobHandlerType("event-send-message");
		job.setJobHandlerConfiguration("{\"a\":1}");
		job.setProcessInstanceId(500L);
		job.setBusinessKey("bill-" + id);
		job.setRetries(3);
		job.setState(state);
		job.setLockOwnerId("node1");
		// The lock time is relative to now: -60_000 gives a lock that ran out a minute ago, and
		// 60_000 one held for another minute.
		job.setLockExpirationTime(new Date(System.currentTimeMillis() + lockedFor));
		return job;
	}

	/**
	 * Returns the first column of the row with that fid, or null when there is none; the column
	 * name is pasted into the SQL, so only constant names are passed.
	 */
	static Object cell(DBRoute route, String column, long id) {
		return DB.query(route, "select " + column + " from t_evt_jobrecord where fid = ?", new Object[] { id },
				(ResultSet rs) -> rs.next() ? rs.getObject(1) : null);
	}

	@Test
	void insertCreatesTheTableOnFirstUseAndTheFindsReadTheJobsBack() {
		// The table must not exist yet, so the insert below has to create it.
		assertFalse(DB.exitsTable(SCM, "t_evt_jobrecord"));
		EvtJobEntity expired = job(1L, -60_000L, "created");
		List<EvtJobEntity> jobs = Arrays.asList(expired, job(2L, 60_000L, "created"), job(3L, -60_000L, "errored"),
				job(4L, -60_000L, "executing"), job(5L, -60_000L, "completed"));
		dao.insert(jobs, "save", "bill", "scm");

		// The insert also created the lock-state index, the primary key and the cache flag for
		// scm.
		assertTrue(DB.exitsIndex(SCM, "t_evt_jobrecord", "IDX_EVT_JOBRECORD_LOCKSTATE"));
		assertTrue(DB.query(SCM, "select 1 from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = 'PK_EVT_JOBRECORD'",
				(ResultSet rs) -> rs.next()));
		assertTrue(WfCacheHelper.existEvtJobRecordTable("scm"));
		// The insert writes back the source route, and a root job id equal to the job's own id.
		assertEquals("scm", expired.getSource());
		assertEquals(Long.valueOf(1L), expired.getRootJobId());
		// every state but errored is written as created
		assertEquals("created", cell(SCM, "FSTATE", 5L));

		EvtJobEntity found = dao.findById(1L, "scm");
		assertEquals(Arrays.asList("event-send-message", "{\"a\":1}", "bill-1", "save", "bill", "created", "scm", 500L, 1L, 3),
				Arrays.asList(found.getJobHandlerType(), found.getJobHandlerConfiguration(), found.getBusinessKey(),
						found.getOperation(), found.getEntityNumber(), found.getState(), found.getSource(),
						found.getProcessInstanceId(), found.getRootJobId(), found.getRetries()));
		assertNull(dao.findById(9L, "scm"));

		// Only created rows with past locks count: 2 is still locked, 3 is errored, and 4 and 5
		// were stored as created. The ids are sorted because the find order is not fixed.
		List<Long> expiredIds = new ArrayList<>();
		for (EvtJobEntity e : dao.findExpiredJobs("scm")) {
			expiredIds.add(e.getId());
		}
		Collections.sort(expiredIds);
		assertEquals(Arrays.asList(1L, 4L, 5L), expiredIds);
		// With acquireCountBec at 2, only two of the three expired jobs are returned.
		System.setProperty("acquireCountBec", "2");
		assertEquals(2, dao.findExpiredJobs("scm").size());
		// a route whose database has no job table yet
		assertTrue(dao.findExpiredJobs("hr").isEmpty());
	}

	@Test
	void updatesAndDeletesChangeExactlyTheRowsTheyName() {
		// Three scm rows; row 3 keeps errored. wfJob below is stored outside scm and is read back
		// later through the source wf.
		dao.insert(Arrays.asList(job(1L, -1L, "created"), job(2L, -1L, "created"), job(3L, -1L, "errored")), "save", "bill", "scm");
		EvtJobEntity wfJob = job(4L, -1L, "created");
		dao.insert(Collections.singletonList(wfJob), "save", "bill", "");

		// A new entity with id 1, not a loaded one; updateState writes its executor, state and
		// root trace number to row 1.
		EvtJobEntity one = job(1L, 0L, "executing");
		one.setExecutor("host-a");
		one.setRootTraceNo("trace-9");
		dao.updateState("scm", one);
		assertEquals(Arrays.asList("host-a", "executing", "trace-9"),
				Arrays.asList(cell(SCM, "FEXECUTOR", 1L), cell(SCM, "FSTATE", 1L), cell(SCM, "FROOTTRACENO", 1L)));

		// A lock one hour ahead.
		Date lock = new Date(System.currentTimeMillis() + 3_600_000L);
		one.setLockExpirationTime(lock);
		one.setLockOwnerId("node2");
		one.setRetries(2);
		one.setState("received");
		// The full update writes lock owner, retries and state.
		dao.update("scm", one);
		assertEquals(Arrays.asList("node2", 2, "received"),
				Arrays.asList(cell(SCM, "FLOCKOWNERID", 1L), cell(SCM, "FRETRIES", 1L), cell(SCM, "FSTATE", 1L)));

		// the batch form leaves rows that are no longer created, received or executing
		dao.update("scm", Arrays.asList(new Object[] { lock, "node3", 1, "executing", 2L },
				new Object[] { lock, "node3", 1, "executing", 3L }));
		// Each batch row is lock time, owner, retries, state and id; row 2 was created and takes
		// node3.
		assertEquals("node3", cell(SCM, "FLOCKOWNERID", 2L));
		// Row 3 is errored, so the batch leaves its owner and state alone.
		assertEquals(Arrays.asList("node1", "errored"), Arrays.asList(cell(SCM, "FLOCKOWNERID", 3L), cell(SCM, "FSTATE", 3L)));

		dao.updateErrorMsg("scm", 3L, "boom");
		assertEquals("boom", dao.findById(3L, "scm").getExceptionMessage());
		// The other columns of row 2 come through the updates unchanged.
		assertEquals("{\"a\":1}", dao.findById(2L, "scm").getJobHandlerConfiguration());

		dao.deleteJob(dao.findById(2L, "scm"));
		dao.deleteJob(wfJob);
		assertNull(dao.findById(2L, "scm"));
		// Only rows 1 and 3 remain in scm.
		assertEquals(2, DB.query(SCM, "select count(*) from t_evt_jobrecord", (ResultSet rs) -> rs.next() ? rs.getInt(1) : 0));
		// Row 4 is still found through wf after deleteJob(wfJob).
		assertEquals(Long.valueOf(4L), dao.findById(4L, "wf").getId());
	}
}
