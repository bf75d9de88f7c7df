/*
 * Tests RepairTaskBusinessFieldCmd, which fills business extension fields on tasks, history tasks
 * and comments for the entities listed in the config-center entry QUEUE. Setup sets a page size of
 * 2 and maps biz_str1 to billno and biz_strmul1 to name for wf_testbill. It then writes one bill
 * with three tasks, three history tasks and one comment per history task, created at 10, 11 and 12
 * o'clock. Each run handles one page per scope, moves a createDate cursor backwards, and stores
 * the updated queue.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.testing.EngineTestSupport;

class RepairTaskBusinessFieldCmdTest {
	private static final String QUEUE = "workflow.task.needUpdateExtFieldEntitynumbers";
	private final List<Long> tasks = new ArrayList<>();
	private final List<Long> hiTasks = new ArrayList<>();
	private final List<Long> comments = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		EngineTestSupport.startFreshEngine();
		// With a page size of 2 and three rows per table, finishing takes two runs.
		System.setProperty("workflow.task.needUpdateExtField.size", "2");
		System.setProperty("workflow.task.extField.wf_testbill", "{'biz_str1':'billno','biz_strmul1':'name'}");
		String bill = String.valueOf(insert("wf_testbill", "billno", "B-001", "name", text("采购单", "Purchase order")));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// add(0, …) puts the newest row first: index 0 is the 12:00 row and index 2 the 10:00 row.
		for (int hour = 10; hour <= 12; hour++) {
			Object[] row = { "businessKey", bill, "entityNumber", "wf_testbill", "name", text("审批", "Audit"),
					"createDate", format.parse("2024-03-01 " + hour + ":00:00") };
			tasks.add(0, insert("wf_task", row));
			hiTasks.add(0, insert("wf_hitaskinst", row));
			// Each comment belongs to the history task at the same index.
			comments.add(0, insert("wf_hicomment", "taskId", hiTasks.get(0), "message", text("同意", "Agreed")));
		}
	}

	/**
	 * System properties are JVM-wide, so they are cleared to keep them out of other tests.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("workflow.task.needUpdateExtField.size");
		System.clearProperty("workflow.task.extField.wf_testbill");
	}

	private static String queue() {
		return QueryServiceHelper.queryOne("wf_confcenter", "value", new QFilter[] { new QFilter("key", "=", QUEUE) }).getString("value");
	}

	/**
	 * Hands the stored queue to the command and returns the queue it leaves behind.
	 */
	private static String repairAndReadQueue() {
		EngineTestSupport.run(new RepairTaskBusinessFieldCmd(queue()));
		return queue();
	}

	private static String column(String sql, long id) {
		return DB.query(DBRoute.workflow, sql, new Object[] { id }, rs -> rs.next() ? rs.getString(1) : null);
	}

	/** The bill number and the English bill name a table's row holds. */
	private static String fields(String table, long id) {
		// Joins the single-value field from the main table and the en_US value from its _L table.
		// An unfilled row gives null/null.
		return column("SELECT FBIZ_STR1 FROM " + table + " WHERE FID = ?", id) + "/"
				+ column("SELECT FBIZ_STRMUL1 FROM " + table + "_L WHERE FID = ? AND FLOCALEID = 'en_US'", id);
	}

	@Test
	void fillsTasksHistoryAndCommentsPageByPage() {
		// New-format queue: entity, then scope, then cursor f1. A 2030 cursor lies after every
		// row, so the first page takes the 12:00 and 11:00 rows.
		insert("wf_confcenter", "key", QUEUE, "value",
				"{\"wf_testbill\":{\"wf_task\":{\"f1\":\"2030-01-01 00:00:00\"},\"wf_hitaskinst\":{\"f1\":\"2030-01-01 00:00:00\"}}}");

		// Each scope's cursor moves to the createDate of the last row of its page, 11:00.
		assertEquals("{\"wf_testbill\":{\"wf_task\":{\"f1\":\"2024-03-01 11:00:00\"},\"wf_hitaskinst\":{\"f1\":\"2024-03-01 11:00:00\"}}}",
				repairAndReadQueue());
		// Row 1 (11:00) of tasks and row 0 (12:00) of history tasks fall in the first page.
		// Comment 1 follows its history task.
		assertEquals("B-001/Purchase order", fields("t_wf_task", tasks.get(1)));
		assertEquals("B-001/Purchase order", fields("t_wf_hitaskinst", hiTasks.get(0)));
		assertEquals("B-001/Purchase order", fields("t_wf_hicomment", comments.get(1)));
		// The main table keeps the Chinese name, FEXTENDFORMAT stores the field mapping as JSON,
		// and one t_wf_task_A row is written.
		assertEquals("采购单", column("SELECT FBIZ_STRMUL1 FROM t_wf_task WHERE FID = ?", tasks.get(0)));
		assertEquals("{\"biz_str1\":\"billno\",\"biz_strmul1\":\"name\"}", column("SELECT FEXTENDFORMAT FROM t_wf_task WHERE FID = ?", tasks.get(0)));
		assertEquals("1", column("SELECT COUNT(*) FROM t_wf_task_A WHERE FID = ?", tasks.get(0)));
		// The 10:00 task and its comment are left for the second page.
		assertEquals("null/null", fields("t_wf_task", tasks.get(2)));
		assertEquals("null/null", fields("t_wf_hicomment", comments.get(2)));

		// the last, short page finishes both scopes and the bill entity leaves the queue
		assertEquals("{}", repairAndReadQueue());
		assertEquals("B-001/Purchase order", fields("t_wf_task", tasks.get(2)));
		assertEquals("B-001/Purchase order", fields("t_wf_hicomment", comments.get(2)));
	}

	@Test
	void oldQueueFormatMovesItsCursorToo() {
		// Old-format queue: the entity maps straight to a cursor string, which moves the same way
		// and is dropped when done.
		insert("wf_confcenter", "key", QUEUE, "value", "{\"wf_testbill\":\"2030-01-01 00:00:00\"}");
		assertEquals("{\"wf_testbill\":\"2024-03-01 11:00:00\"}", repairAndReadQueue());
		assertEquals("{}", repairAndReadQueue());
		assertEquals("B-001/Purchase order", fields("t_wf_task", tasks.get(2)));
	}
}
