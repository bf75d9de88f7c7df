package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.testing.TestRows.insert;
import static kd.bos.workflow.testing.TestRows.text;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The task-centre rows of users 10 and 20 that the list tests read (bill type "bt"). User 10 has:
 * to handle B-1, B-2, B-9 (bill_a, newest last) and B-3 (bill_b); handled B-1 (approved), B-2 (a
 * skipped submit), B-5 (a BizFlow coordinate record), newest last, and B-6 handled for them by
 * user 20; running B-1 (with a sub-process and a child execution); finished B-1 (main storage,
 * 1h0m1s, 0.5h on the work calendar) and B-7 (no-code storage, later), but not the abandoned B-8
 * nor the running B-11; B-12 (bill_c) transferred to them by Zhang; B-13 they transferred to
 * user 20, who handled it, as they handled B-6. User 20 has one of each.
 */
public final class TaskCenterRows {
	/**
	 * The two users whose task-centre rows the list tests query; 10 is the user that most list
	 * queries run as.
	 */
	public static final long U1 = 10L;
	public static final long U2 = 20L;

	private TaskCenterRows() {
	}

	/**
	 * Rows are dated relative to now, so a larger minutes value is older. The long factor keeps
	 * minutes * 60000 from overflowing int.
	 */
	public static Date ago(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60000L);
	}

	public static void write() {
		toHandle(U1, "B-1", "bill_a", 30);
		toHandle(U1, "B-2", "bill_a", 20);
		toHandle(U1, "B-9", "bill_a", 10);
		toHandle(U1, "B-3", "bill_b", 5);
		toHandle(U2, "B-4", "bill_a", 5);
		// B-12's task gets a second participant row of type transfer naming who passed it on.
		// toHandle already wrote the plain participant row, and insert returns the new task id
		// that links the two.
		insert("wf_participant", "taskId", toHandle(U1, "B-12", "bill_c", 15), "userId", U1, "type", "transfer", "assignee", "Zhang");
		handled(U1, 0L, "B-1", "AuditFlow", 30, "comment", "approve", "byHand");
		handled(U1, 0L, "B-2", "AuditFlow", 20, "comment", "submit", "skip");
		handled(U1, 0L, "B-5", "BizFlow", 10, "coordinate", "", "byHand");
		// B-6 is handled by user 20 with owner 10, and the delegate log points back to user 10.
		// B-13 has owner 0, so only its transfer log ties it to user 10.
		long delegated = handled(U2, U1, "B-6", "AuditFlow", 5, "comment", "approve", "byHand");
		insert("wf_taskhandlelog", "taskId", delegated, "type", "delegate", "ownerId", U1, "assigneeId", U2, "assignee", "Li");
		long transferred = handled(U2, 0L, "B-13", "AuditFlow", 5, "comment", "approve", "byHand");
		insert("wf_taskhandlelog", "taskId", transferred, "type", "transfer", "ownerId", U1, "assigneeId", U2, "assignee", "Li");
		// B-1 gets three executions: the main one (no parent, no super execution), a sub-process
		// execution (super 99) and a child execution (parent 99). The toApply lists expect only
		// the main one.
		running(U1, "B-1", 0L, 0L);
		running(U1, "B-1", 0L, 99L);
		running(U1, "B-1", 99L, 0L);
		running(U2, "B-4", 0L, 0L);
		// Every finished row lasts 3601000 ms (1 h 0 m 1 s) with 1800000 ms (0.5 h) real time. The
		// end time orders B-7 before B-1 when sorted descending.
		finished("wf_hiprocinst", U1, "B-1", "AuditFlow", "10", ago(60));
		finished("wf_hiprocinst_nocode", U1, "B-7", "NoCodeFlow", "10", ago(30));
		// B-8's endType "20" and B-11's missing endType and end time keep both out of the finished
		// lists.
		finished("wf_hiprocinst", U1, "B-8", "AuditFlow", "20", ago(20));
		finished("wf_hiprocinst", U1, "B-11", "AuditFlow", null, null);
		finished("wf_hiprocinst", U2, "B-10", "AuditFlow", "10", ago(10));
	}

	/** The task, with the user's own participant row. */
	private static long toHandle(long user, String billNo, String entity, int minutesAgo) {
		// The creation time sets the order: B-1 at 30 minutes ago is oldest, B-9 at 10 is newest.
		long task = insert("wf_task", "billNo", billNo, "billType", "bt", "entityNumber", entity, "subject", text("主题" + billNo, "Subject " + billNo),
				"handleState", "willApproval", "display", true, "endType", "pc", "createDate", ago(minutesAgo));
		insert("wf_participant", "taskId", task, "userId", user, "createDate", ago(minutesAgo));
		return task;
	}

	/** The history task, with the user's record. */
	private static long handled(long user, long owner, String billNo, String processType, int minutesAgo, String type, String result, String execution) {
		// Every history row is filed under entity bill_a, whatever the bill.
		long task = insert("wf_hitaskinst", "billNo", billNo, "billType", "bt", "entityNumber", "bill_a", "processType", processType, "display", true,
				"subject", text("主题" + billNo, "Subject " + billNo));
		// createDate is 5 minutes before the handle time, so B-1's record is 35 minutes old and
		// B-5's is 15.
		insert("wf_hicomment", "taskId", task, "userId", user, "ownerId", owner, "billNo", billNo, "billType", "bt", "entityNumber", "bill_a",
				"processType", processType, "subject", text("主题" + billNo, "Subject " + billNo), "type", type, "resultNumber", result,
				"handleState", "handled", "executionType", execution, "time", ago(minutesAgo), "createDate", ago(minutesAgo + 5));
		return task;
	}

	private static void running(long user, String billNo, long parent, long superExecution) {
		// Created 90 minutes ago, which the toApply duration assertions read as 1.50 hours.
		insert("wf_execution", "creatorId", user, "billNo", billNo, "billType", "bt", "entityNumber", "bill_a", "parentId", parent,
				"superExecutionId", superExecution, "subject", text("主题" + billNo, "Subject " + billNo), "createDate", ago(90));
	}

	private static void finished(String storage, long user, String billNo, String processType, String endType, Date end) {
		insert(storage, "creatorId", user, "billNo", billNo, "billType", "bt", "entityNumber", "bill_a", "processType", processType, "endType", endType,
				"endTime", end, "createDate", ago(120), "subject", text("主题" + billNo, "Subject " + billNo), "durationInMillis", 3601000L,
				"realDurationInMillis", 1800000L);
	}

	/** The field of each row (a DynamicObject or a map), as text. */
	public static List<String> billNos(List<?> rows, String field) {
		List<String> billNos = new ArrayList<>();
		for (Object row : rows) {
			billNos.add(String.valueOf(row instanceof DynamicObject ? ((DynamicObject) row).get(field) : ((Map<?, ?>) row).get(field)));
		}
		return billNos;
	}
}
