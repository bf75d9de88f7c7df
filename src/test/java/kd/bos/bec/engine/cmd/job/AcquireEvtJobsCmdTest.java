/*
 * Tests the two acquire commands against seeded jobs. AcquireEvtJobsCmd should gather expired
 * event jobs from every database route that event jobs were written to, plus the workflow
 * database. It should also drop a route from the cached source list once that route's job table is
 * gone. AcquireEvtTimerJobsCmd should take due timer jobs whose lock owner matches the
 * "wf.lockTag" system property. Each test starts a fresh engine, seeds rows, runs the command
 * through EngineTestSupport.run and compares the returned id sets.
 */
package kd.bos.bec.engine.cmd.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.testing.EngineTestSupport;

class AcquireEvtJobsCmdTest {

	/**
	 * The lock tag is a JVM-wide system property that the timer test sets, so it is cleared after
	 * each test to let later tests acquire as an untagged node.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("wf.lockTag");
	}

	private static AsyncExecutor executor() {
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getAsyncExecutor();
	}

	/**
	 * Builds an event job in state "created" whose lock expired one second ago, which makes it
	 * acquirable.
	 */
	private static EvtJobEntity expiredJob(long id) {
		EvtJobEntity job = new EvtJobEntityImpl();
		job.setId(id);
		job.setState("created");
		job.setLockExpirationTime(new Date(System.currentTimeMillis() - 1000L));
		return job;
	}

	/**
	 * Collects the ids into a sorted TreeSet so that comparisons ignore order. The size check
	 * fails when the same id came back twice, for example from two routes that read the same
	 * table.
	 */
	private static Set<Long> ids(List<? extends Entity> jobs) {
		Set<Long> ids = new TreeSet<>();
		jobs.forEach(j -> ids.add(j.getId()));
		assertEquals(jobs.size(), ids.size(), "no job twice");
		return ids;
	}

	@Test
	void expiredEventJobsComeFromEachDatabaseOnceAndFromTheWorkflowDatabase() {
		// The routes scm and fi are both given biz and hr gets its own value. Jobs 1 and 2 must
		// still each come back once, which the size check in ids enforces.
		EngineTestSupport.startFreshEngine("scm=biz;;fi=biz;;hr=hr");
		EvtJobDAO dao = new EvtJobDAO();
		dao.insert(Collections.singletonList(expiredJob(1L)), "save", "bill", "scm");
		dao.insert(Collections.singletonList(expiredJob(2L)), "save", "bill", "fi");
		dao.insert(Collections.singletonList(expiredJob(3L)), "save", "bill", "hr");
		// Job 4 goes in through the engine's own entity manager, so it lives in the workflow
		// database. It is "executing" rather than "created" and is still expected back because its
		// lock has expired.
		EngineTestSupport.run(ctx -> {
			EvtJobEntity wfJob = ctx.getProcessEngineConfiguration().getEvtJobEntityManager().create();
			wfJob.setId(4L);
			wfJob.setState("executing");
			wfJob.setLockExpirationTime(new Date(System.currentTimeMillis() - 1000L));
			ctx.getProcessEngineConfiguration().getEvtJobEntityManager().insert(wfJob);
			return null;
		});

		List<EvtJobEntity> jobs = EngineTestSupport.run(new AcquireEvtJobsCmd(executor()));
		assertEquals(new TreeSet<>(Arrays.asList(1L, 2L, 3L, 4L)), ids(jobs));
	}

	@Test
	void aRouteWhoseJobTableIsGoneIsDroppedFromTheCachedSources() {
		EngineTestSupport.startFreshEngine("scm=biz");
		new EvtJobDAO().insert(Collections.singletonList(expiredJob(1L)), "save", "bill", "scm");
		// Inserting through EvtJobDAO for route scm puts scm into the cached event-job sources,
		// which this line confirms before the table is dropped.
		assertTrue(Arrays.asList(WfCacheHelper.getEventJobSourceOfDBRouteKey()).contains("scm"));
		DB.execute(DBRoute.of("scm"), "DROP TABLE t_evt_jobrecord");

		// With the table gone, the command returns an empty list instead of failing, and scm
		// leaves the cache.
		assertEquals(Collections.emptyList(), EngineTestSupport.run(new AcquireEvtJobsCmd(executor())));
		assertFalse(Arrays.asList(WfCacheHelper.getEventJobSourceOfDBRouteKey()).contains("scm"));
	}

	@Test
	void dueTimerJobsLockedToThisNodeAreAcquired() {
		EngineTestSupport.startFreshEngine();
		long now = System.currentTimeMillis();
		EngineTestSupport.run(ctx -> {
			EvtTimerJobEntityManager timers = ctx.getEvtTimerJobEntityManager();
			// Each row holds an id, a due time and a lock owner. Job 1 is due and unlocked, job 2
			// is due in a minute, and job 3 is due but locked to "n2".
			Object[][] rows = { { 1L, now - 1000L, null }, { 2L, now + 60_000L, null }, { 3L, now - 1000L, "n2" } };
			for (Object[] row : rows) {
				EvtTimerJobEntity timer = timers.create();
				timer.setId((Long) row[0]);
				timer.setDuedate(new Date((Long) row[1]));
				// A prior failure message is set so the test can check that acquisition resets it
				// to an empty string.
				timer.setExceptionMessage("failed before");
				if (row[2] != null) {
					timer.setLockOwnerId((String) row[2]);
				}
				timers.insert(timer);
			}
			return null;
		});

		// Without a lock tag, only job 1 qualifies: job 2 is not yet due and job 3 belongs to n2.
		List<EvtTimerJobEntity> untagged = EngineTestSupport.run(new AcquireEvtTimerJobsCmd(executor()));
		assertEquals(Collections.singleton(1L), ids(untagged));
		assertEquals("", untagged.get(0).getExceptionMessage());
		// Once this node's tag is n2, job 3 is returned, while job 1, taken by the first call, is
		// not returned again.
		System.setProperty("wf.lockTag", "n2");
		assertEquals(Collections.singleton(3L), ids(EngineTestSupport.run(new AcquireEvtTimerJobsCmd(executor()))));
	}
}
