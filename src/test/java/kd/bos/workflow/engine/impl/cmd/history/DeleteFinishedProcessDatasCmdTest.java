/*
 * Tests DeleteFinishedProcessDatasCmd on old and recent rows across job records, event jobs, job
 * history, failed jobs and the r3 event log. While t_msg_archive holds a row in state 'archiveing'
 * the command changes nothing. Once the state is 'archived', a second run deletes by age and kind.
 * rows() takes an id snapshot of the five tables in a fixed order, so the whole state can be
 * compared before and after.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import static kd.bos.workflow.testing.TestRows.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.testing.EngineTestSupport;

public class DeleteFinishedProcessDatasCmdTest {

	@AfterEach
	void switchesOff() {
		// Clears the r3 delete count so that it does not reach other tests.
		System.clearProperty("workflow.schedule.deleteR3TableDatasCount");
	}

	private static Date daysAgo(int days) {
		// 24L keeps the millisecond arithmetic in long.
		return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
	}

	private static List<Long> ids(String table) {
		return DB.query(DBRoute.workflow, "SELECT FID FROM " + table + " ORDER BY FID", rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	private static List<List<Long>> rows() {
		// This order matters, because the assertions read the first four entries with subList and
		// then the r3 table at index 4.
		return Arrays.asList(ids("t_wf_jobrecord"), ids("t_evt_jobrecord"), ids("t_wf_hijobrecord"), ids("t_wf_failedjob"), ids("t_wf_evtlog_r3"));
	}

	@Test
	void deletesOldFinishedDataByTimeAndEmptiesTheR3TablesUnlessAMessageArchiveIsRunning() {
		EngineTestSupport.startFreshEngine();
		// With a count of 2, the three r3 rows are expected to drop to one.
		System.setProperty("workflow.schedule.deleteR3TableDatasCount", "2");
		// Of the job records, only the old address-process-event record 1 goes. Recent record 2
		// and old async-continuation record 3 stay.
		insert("wf_job", "id", 1L, "jobHandlerType", "address-process-event", "state", "completed", "endTime", daysAgo(40));
		insert("wf_job", "id", 2L, "jobHandlerType", "address-process-event", "state", "completed", "endTime", daysAgo(1));
		insert("wf_job", "id", 3L, "jobHandlerType", "async-continuation", "state", "completed", "endTime", daysAgo(40));
		// Of the event jobs, only the old completed job 4 goes; errored job 5 stays.
		insert("evt_job", "id", 4L, "state", "completed", "endTime", daysAgo(40));
		insert("evt_job", "id", 5L, "state", "errored", "endTime", daysAgo(40));
		insert("wf_historicjobrecord", "id", 6L, "endTime", daysAgo(40));
		insert("wf_historicjobrecord", "id", 7L, "endTime", daysAgo(1));
		insert("wf_failedjob", "id", 8L, "createDate", daysAgo(40));
		insert("wf_failedjob", "id", 9L, "createDate", daysAgo(1));
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_evtlog_r3 (FID) VALUES (11), (12), (13)", null);
		// Marks an archive as running, so that the first run deletes nothing.
		DB.update(DBRoute.workflow, "INSERT INTO t_msg_archive (FID, FSTATE) VALUES (1, 'archiveing')", null);
		List<List<Long>> before = rows();

		// an archive is running: nothing is deleted
		EngineTestSupport.run(new DeleteFinishedProcessDatasCmd());
		assertEquals(before, rows());

		DB.update(DBRoute.workflow, "UPDATE t_msg_archive SET FSTATE = 'archived'", null);
		// With the archive finished, the same command now deletes.
		EngineTestSupport.run(new DeleteFinishedProcessDatasCmd());
		List<List<Long>> after = rows();
		assertEquals(Arrays.asList(Arrays.asList(2L, 3L), Arrays.asList(5L), Arrays.asList(7L), Arrays.asList(9L)), after.subList(0, 4));
		assertEquals(1, after.get(4).size());
	}
}
