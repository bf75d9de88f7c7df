/*
 * Tests timing cleaners, run either by CleanDataCalculator.executeRegularTimeCleaners or by the
 * host's clean schedule. They work from "timing" rows in wf_cleandynamicconfig and save their
 * progress in that row's params JSON, as startingTime or becDeleteLogCursor. Each test starts a
 * fresh engine, inserts rows dated relative to now, registers configurations with timing, runs the
 * cleaners, and then checks which ids remain and what progress was saved.
 */
package kd.bos.workflow.engine.impl.clean;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

public class RegularTimeCleanTest {

	/**
	 * Package prefix that timing puts before a short cleaner class name.
	 */
	private static final String CLEANERS = "kd.bos.workflow.engine.impl.clean.cleaner.";

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
	}

	private static Date daysAgo(int days) {
		// 24L keeps the arithmetic in long. For 30 days, int arithmetic would overflow:
		// 2,592,000,000 ms is above Integer.MAX_VALUE.
		return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
	}

	private static long timing(String cleaner, String entity, Object... more) {
		// A null cleaner stays null, which selects the default cleaner; any other name gets the
		// CLEANERS prefix.
		Object[] pairs = { "cleanMode", "timing", "cleaner", cleaner == null ? null : CLEANERS + cleaner, "entityNumber", entity };
		Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		// Returns the configuration id so that tests can read its saved params back.
		return insert("wf_cleandynamicconfig", all);
	}

	private static String params(long config) {
		return QueryServiceHelper.queryOne("wf_cleandynamicconfig", "params", new QFilter[] { new QFilter("id", "=", config) }).getString("params");
	}

	private static List<Long> ids(String sql) {
		return DB.query(DBRoute.workflow, sql, rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	private static void runTimingCleaners() {
		CleanDataCalculator.create().executeRegularTimeCleaners();
	}

	@Test
	void regularTimeCleanersDeleteRowsOlderThanTheRetentionWindowByWindowAndKeepTheirProgress() {
		Date old = daysAgo(30);
		// Comments are 40, 30 and 5 days old against a 10-day retention, so only comment 3 is
		// young enough to stay.
		insert("wf_hicomment", "id", 1L, "createDate", daysAgo(40), "message", text("同意", "Agree"));
		insert("wf_hicomment", "id", 2L, "createDate", old, "message", text("同意", "Agree"));
		insert("wf_hicomment", "id", 3L, "createDate", daysAgo(5), "message", text("同意", "Agree"));
		long comments = timing(null, "wf_hicomment", "seekField", "createDate", "retentionTime", 10, "disposalType", "delete");
		insert("evt_loges", "id", 11L, "opdate", daysAgo(40));
		insert("evt_loges", "id", 12L, "opdate", daysAgo(5));
		// The log cleaner seeks on opdate, with the same 10-day retention and stepLength 30.
		long logs = timing("LogRegularTimeCleaner", "evt_loges", "seekField", "opdate", "retentionTime", 10, "stepLength", 30);

		runTimingCleaners();

		// the windows between day 40 and day 30 hold nothing; the run goes on past them to the retention
		assertEquals(Arrays.asList(3L), ids("SELECT FID FROM t_wf_hicomment"));
		// Comment 3's two language rows stay with it.
		assertEquals(Arrays.asList(3L, 3L), ids("SELECT FID FROM t_wf_hicomment_L"));
		// Progress stops at the createDate of comment 2, the newest row deleted.
		assertEquals(old.getTime(), JSON.parseObject(params(comments)).getLongValue("startingTime"));
		assertEquals(Arrays.asList(12L), ids("SELECT FID FROM t_evt_logs"));
		long logsReached = JSON.parseObject(params(logs)).getLongValue("startingTime");
		// The log cleaner's progress reaches the retention edge. It is checked within 60 seconds
		// because daysAgo reads the clock again.
		assertEquals(daysAgo(10).getTime(), logsReached, 60_000);

		// the next run starts where this one stopped: the newer comment is only cleaned once it is old enough
		insert("wf_hicomment", "id", 4L, "createDate", daysAgo(20), "message", text("同意", "Agree"));
		runTimingCleaners();
		assertEquals(Arrays.asList(3L), ids("SELECT FID FROM t_wf_hicomment"));
		assertEquals(daysAgo(20).getTime(), JSON.parseObject(params(comments)).getLongValue("startingTime"), 60_000);
	}

	/** Runs a new bill's process, its audit task completed, to its end; gives the bill's key. */
	private static String runToEnd() {
		long bill = insert("wf_testorder", "billno", "B");
		ProcessRuns.start("wf_testorder", bill, "submit", null);
		EngineTestSupport.run(ctx -> {
			// The filter on this bill keeps the tasks of earlier runs out of the result.
			TaskEntity task = ctx.getTaskEntityManager().findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", String.valueOf(bill)) }).get(0);
			ctx.getProcessEngineConfiguration().getTaskHelper().completeTask(task, "consent", new LocaleString("ok"));
			return null;
		});
		return String.valueOf(bill);
	}

	/** The bills of the entity's rows, each once, in the order of their first row. */
	private static List<String> businessKeys(String entity) {
		// LinkedHashSet drops repeated bills but keeps the id order of the query.
		Set<String> keys = new LinkedHashSet<>();
		QueryServiceHelper.query(entity, "businessKey", null, "id").forEach(row -> keys.add(row.getString("businessKey")));
		return new ArrayList<>(keys);
	}

	@Test
	void theHostsCleanScheduleCleansOldProcessHistoryTransfersTasksAndDeletesOldJobHistory() {
		ProcessRuns.deploy(TestRows.model("{'process_id':'p'}", "start:StartSignalEvent", "audit:UserTask:{'name':'Audit','participants':[11]}",
				"end:EndNoneEvent"), "wf_testorder", "submit");
		String old = runToEnd();
		String recent = runToEnd();
		Date aged = daysAgo(30);
		// Only the first bill's process is aged by 30 days, and its job history by 40.
		DB.update(DBRoute.workflow, "UPDATE t_wf_hiprocinst SET FCREATEDATE = ? WHERE FBUSINESSKEY = ?", new Object[] { aged, old });
		DB.update(DBRoute.workflow, "UPDATE t_wf_hijobrecord SET FENDTIME = ? WHERE FBUSINESSKEY = ?", new Object[] { daysAgo(40), old });
		long history = timing(null, "wf_hiprocinst", "seekField", "createDate", "retentionTime", 10, "disposalType", "delete");
		// The transfer has no time bound, so both bills' UserTask rows move.
		timing("DefaultEntityTransferCleaner", "wf_hitaskinst", "transferEntity", "wf_hitaskinst_arc", "condition", "[['category','=','UserTask']]");
		// Before the schedule runs, both bills have job history.
		assertEquals(Arrays.asList(old, recent), businessKeys("wf_historicjobrecord"));

		HostExample.runCleanSchedule();

		assertEquals(Arrays.asList(recent), businessKeys("wf_hiprocinst"));
		// Progress is saved at the aged process's createDate, the newest one deleted.
		assertEquals(aged.getTime(), JSON.parseObject(params(history)).getLongValue("startingTime"));
		assertEquals(Arrays.asList(Arrays.asList(old, recent), Collections.emptyList()), Arrays.asList(businessKeys("wf_hitaskinst_arc"),
				businessKeys("wf_hitaskinst")));
		// The schedule also removes the 40-day-old job history without a configuration row in this
		// test.
		assertEquals(Arrays.asList(recent), businessKeys("wf_historicjobrecord"));
	}

	@Test
	void evtLogCleanerDeletesEventLogsBehindTheEventJobCleanersProgress() {
		// The evt_hijob configuration's saved startingTime of 20 days ago is the limit for
		// EvtLogCleaner: logs 21 and 22 are older than it, and 23 is not.
		timing(null, "evt_hijob", "params", "{\"startingTime\":" + daysAgo(20).getTime() + "}");
		long cleaner = timing("EvtLogCleaner", "evt_log");
		insert("evt_log", "id", 21L, "createdate", daysAgo(30));
		insert("evt_log", "id", 22L, "createdate", daysAgo(25));
		insert("evt_log", "id", 23L, "createdate", daysAgo(1));

		runTimingCleaners();

		assertEquals(Arrays.asList(23L), ids("SELECT FID FROM t_evt_log"));
		// The cursor holds the id of the last log deleted.
		assertEquals(22L, JSON.parseObject(params(cleaner)).getLongValue("becDeleteLogCursor"));
	}

	@Test
	void entityTransferCleanerCopiesRowsToItsTargetInBatchesAndDeletesThem() {
		// SYSTEM_RANGE produces 1001 UserTask rows with FID X and business key "b" + X, all in
		// process 7.
		DB.update(DBRoute.workflow, "INSERT INTO t_wf_hitaskinst (FID, FPROCINSTID, FBUSINESSKEY, FCATEGORY) "
				+ "SELECT X, 7, CONCAT('b', X), 'UserTask' FROM SYSTEM_RANGE(1, 1001)", null);
		// Its category fails the condition, so it is the one row left in the source table.
		insert("wf_hitaskinst", "id", 2000L, "category", "YunzhijiaTask");
		timing("DefaultEntityTransferCleaner", "wf_hitaskinst", "transferEntity", "wf_hitaskinst_arc", "condition", "[['category','=','UserTask']]");

		runTimingCleaners();

		assertEquals(Arrays.asList(1001L, 1L), Arrays.asList(ids("SELECT COUNT(1) FROM t_wf_hitaskinst_arc").get(0),
				ids("SELECT COUNT(1) FROM t_wf_hitaskinst").get(0)));
		// The last generated row arrives in the archive with its business key and process id.
		assertEquals(Arrays.asList(1001L), ids("SELECT FID FROM t_wf_hitaskinst_arc WHERE FBUSINESSKEY = 'b1001' AND FPROCINSTID = 7"));
	}
}
