/*
 * Checks that four job-record upgrade services change the job tables on the business database
 * only, and that a second run still reports success. Before each test the route-setting property
 * points the wf and scm routes at new in-memory H2 databases, and both get the job tables in their
 * old form. Each test runs a service through beforeExecuteSql, then reads the result back from
 * KSQL_USERCOLUMNS or DB.exitsIndex on each route. The last test makes the DDL fail on the
 * business database and checks how the failure is reported.
 */
package kd.bos.workflow.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBRouteSetting;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * The upgrade services on an account with a workflow database (route wf) and a business database
 * (route scm), both holding the job tables in their old form.
 */
class JobRecordUpgradeServiceTest {

	/**
	 * A new number for each test gives it database names of its own.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	private final DBRoute biz = new DBRoute("scm");

	@BeforeEach
	void account() {
		// For the first test this maps wf to upgrade1wf and scm to upgrade1biz, and '*' to the
		// same database as wf.
		String n = "upgrade" + SEQ.incrementAndGet();
		System.setProperty(DBRouteSetting.PROPERTY,
				"wf=jdbc:h2:mem:" + n + "wf;;scm=jdbc:h2:mem:" + n + "biz;;*=jdbc:h2:mem:" + n + "wf");
		RequestContext.getOrCreate().setAccountId("acct1");
		// Both routes get identical tables, so a change on the wrong one shows up in the
		// assertions.
		for (DBRoute route : new DBRoute[] { DBRoute.workflow, biz }) {
			// FBUSINESSKEY is needed by the business-key index; the failure test recreates this
			// table without it.
			oldTable(route, "t_wf_jobrecord", "FID BIGINT, FBUSINESSKEY VARCHAR(36), FLOCKEXPTIME TIMESTAMP, FSTATE VARCHAR(100)");
			oldTable(route, "t_evt_jobrecord", "FID BIGINT, FLOCKEXPTIME TIMESTAMP, FSTATE VARCHAR(100)");
		}
	}

	@AfterEach
	void clear() {
		// Cleared so these route settings do not reach tests that run later.
		System.clearProperty(DBRouteSetting.PROPERTY);
	}

	private static void oldTable(DBRoute route, String table, String columns) {
		// Dropping first lets the create succeed when the table is already there.
		DB.execute(route, "DROP TABLE IF EXISTS " + table);
		DB.execute(route, "CREATE TABLE " + table + " (" + columns + ")");
	}

	/** Runs the service twice; the second run finds the change made and still succeeds. */
	private static void runTwice(IUpgradeService service) {
		for (int i = 0; i < 2; i++) {
			// On a failed run, errorInfo becomes the assertion message.
			Map<String, Object> result = service.beforeExecuteSql("1.0", "1", "wf", "upgrade.sql");
			assertEquals(true, result.get("success"), String.valueOf(result.get("errorInfo")));
		}
	}

	private static boolean hasColumn(DBRoute route, String column) {
		// Only t_wf_jobrecord is searched, and the column name must match as stored, in upper
		// case; ResultSet::next gives true when at least one row is found.
		return DB.query(route, "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_wf_jobrecord' AND KSQL_COL_NAME = ?",
				new Object[] { column }, ResultSet::next);
	}

	@Test
	void bizTraceNoColumnIsAddedOnTheBusinessDatabaseOnly() {
		runTwice(new AddJobRecordBizTraceNoFieldServiceImpl());
		assertTrue(hasColumn(biz, "FBIZTRACENO"));
		assertFalse(hasColumn(DBRoute.workflow, "FBIZTRACENO"));
	}

	@Test
	void orgColumnsAreAddedOnTheBusinessDatabaseOnly() {
		runTwice(new AddJobRecordOrgFieldsServiceImpl());
		assertTrue(hasColumn(biz, "FORGUNITID") && hasColumn(biz, "FORGVIEWID"));
		// Because of the ||, the test fails if either column exists on the workflow database.
		assertFalse(hasColumn(DBRoute.workflow, "FORGUNITID") || hasColumn(DBRoute.workflow, "FORGVIEWID"));
	}

	@Test
	void businessKeyIndexIsAddedOnTheBusinessDatabaseOnly() {
		runTwice(new AddJobRecordBusinessKeyIndexServiceImpl());
		assertTrue(DB.exitsIndex(biz, "t_wf_jobrecord", "IDX_WF_JOBREC_BUSKEY"));
		assertFalse(DB.exitsIndex(DBRoute.workflow, "t_wf_jobrecord", "IDX_WF_JOBREC_BUSKEY"));
	}

	@Test
	void lockStateIndexesAreAddedOnTheBusinessDatabaseOnly() {
		// This service adds a lock-state index to each of the two tables.
		runTwice(new AddJobRecordLockTimeIndexServiceImpl());
		assertTrue(DB.exitsIndex(biz, "t_evt_jobrecord", "IDX_EVT_JOBRECORD_LOCKSTATE"));
		assertTrue(DB.exitsIndex(biz, "t_wf_jobrecord", "IDX_WF_JOBRECORD_LOCKSTATE"));
		assertFalse(DB.exitsIndex(DBRoute.workflow, "t_evt_jobrecord", "IDX_EVT_JOBRECORD_LOCKSTATE"));
		assertFalse(DB.exitsIndex(DBRoute.workflow, "t_wf_jobrecord", "IDX_WF_JOBRECORD_LOCKSTATE"));
	}

	@Test
	void failedDdlIsReportedAndAfterExecuteSqlSucceeds() {
		// Only the business table loses FBUSINESSKEY, so only the scm route's ALTER fails.
		oldTable(biz, "t_wf_jobrecord", "FID BIGINT");
		AddJobRecordBusinessKeyIndexServiceImpl service = new AddJobRecordBusinessKeyIndexServiceImpl();
		Map<String, Object> result = service.beforeExecuteSql("1.0", "1", "wf", "upgrade.sql");
		assertEquals(false, result.get("success"));
		String errorInfo = (String) result.get("errorInfo");
		// The message names the failing route in brackets and the missing column.
		assertTrue(errorInfo.contains("[scm] alter failed!") && errorInfo.contains("FBUSINESSKEY"), errorInfo);
		// afterExecuteSql reports success even though beforeExecuteSql failed.
		assertEquals(true, service.afterExecuteSql("1.0", "1", "wf", "upgrade.sql").get("success"));
	}
}
