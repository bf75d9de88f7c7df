/*
 * Tests the task-centre list and count commands over the rows that TaskCenterRows.write inserts
 * for users 10 and 20 before each test. The entity-query commands return rows and counts for a
 * query type, user and storage. The message-centre commands, built on multiple tables or a single
 * table, return a map with the rows under "data". The last test inserts no fixture rows of its
 * own; it runs real processes through ProcessRuns and checks the names the lists join in. The
 * work-calendar system properties that one test sets are cleared after every test.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import static kd.bos.workflow.engine.impl.cmd.task.TaskCenterRows.billNos;
import static kd.bos.workflow.testing.EngineTestSupport.run;
import static kd.bos.workflow.testing.TestRows.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.cmd.task.TaskCenterRows;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable.GetProcessDataListByMultipleTablesCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataListBySingleTableCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.testing.EngineTestSupport;
import kd.bos.workflow.testing.ProcessRuns;
import kd.bos.workflow.testing.TestRows;

class ProcessDataListsTest {

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		TaskCenterRows.write();
	}

	@AfterEach
	void clearSettings() {
		// System properties outlive the test. If these stayed set, later list tests would compute
		// durations on the work calendar.
		System.clearProperty("wf.isOpenWorkCalendar");
		System.clearProperty("wf.enableWorkCalendar");
	}

	private static EntityQueryParams query(String type, String entity, String fields, String orderBy) {
		// Every query is made for user 10 with a limit of 10. Fields are given as "column alias"
		// pairs, and orderBy is an SQL fragment that may be null.
		EntityQueryParams query = new EntityQueryParams();
		query.setQueryType(type);
		query.setUserId(TaskCenterRows.U1);
		query.setMainEntityQueryParams(new MainEntityQueryParams(entity));
		query.getMainEntityQueryParams().setQueryALLFields(fields);
		query.getMainEntityQueryParams().setOrderBySql(orderBy);
		query.setLimit(10);
		return query;
	}

	private static List<String> list(EntityQueryParams query) {
		// Each returned row's billno, read as text.
		return billNos(run(new GetProcessAndTaskDatasCmd(query)), "billno");
	}

	private static long count(EntityQueryParams query) {
		// The count command goes through the executor directly, and its result is cast to Long.
		return (Long) EngineTestSupport.executor().execute(new GetProcessAndTaskDatasCountCmd(query));
	}

	private static MessageCenterParams messageCenter(String scheme, List<String> fields, String sortField, String direction) {
		// Every message-centre query is made for user 10. The scheme is the id of a saved filter
		// scheme, or null for none, and only one sort field is given.
		MessageCenterParams params = new MessageCenterParams();
		params.setUserId(TaskCenterRows.U1);
		params.setScheme(scheme);
		params.setListFields(fields);
		params.setOrderByFields(Collections.singletonMap(sortField, direction));
		return params;
	}

	/** The rows under "data" (the new-API commands are raw Commands). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> data(Object result) {
		// The new-API commands return a map, and the listed rows sit under its "data" key.
		return (List<Map<String, Object>>) ((Map<String, Object>) result).get("data");
	}

	@Test
	void listsAndCountsForAnEntityQuery() {
		EntityQueryParams handled = query("handled", "wf_hicomment", "billno billno", "billno asc");
		// Only user 10's own handled records are listed: B-1, B-2 and B-5. B-6 and B-13 were
		// handled by user 20.
		assertEquals(Arrays.asList("B-1", "B-2", "B-5"), list(handled));
		assertEquals(3L, count(handled));
		// Start is an offset into the sorted rows. Offset 1 with limit 1 over [B-1, B-2, B-5]
		// gives B-2.
		handled.setStart(1);
		handled.setLimit(1);
		assertEquals(Collections.singletonList("B-2"), list(handled));
		// B-6 is the only record owned by user 10 that another user handled.
		EntityQueryParams delegated = query("delegateHandled", "wf_hicomment", "billno billno", null);
		assertEquals(Collections.singletonList("B-6"), list(delegated));
		assertEquals(1L, count(delegated));
		EntityQueryParams toApply = query("toApply", "wf_execution_tc", "billno billno", null);
		// B-1 has three execution rows (the main one, a child and a sub-process), yet it is listed
		// and counted once.
		assertEquals(Collections.singletonList("B-1"), list(toApply));
		assertEquals(1L, count(toApply));
		EntityQueryParams applyed = query("applyed", "wf_hiprocinst", "billno billno,endtime endtime", "endtime desc");
		// Both storages are read even though only wf_hiprocinst is named. B-7 ended 30 minutes ago
		// and B-1 ended 60 minutes ago, so endtime desc puts B-7 first. B-8 (endType "20") and
		// B-11 (no end) are absent.
		assertEquals(Arrays.asList("B-7", "B-1"), list(applyed));
		assertEquals(2L, count(applyed));
		// With no fields given, the toHandle query is expected to return null.
		assertEquals(null, run(new GetProcessAndTaskDatasCmd(query("toHandle", "wf_task", null, null))));
	}

	@Test
	void aStorageWithoutItsTableIsLeftOut() {
		// Once the no-code table is gone, both the list and the count fall back to the main
		// storage alone.
		DB.execute(DBRoute.workflow, "DROP TABLE t_wf_hiprocinst_nocode");
		EntityQueryParams applyed = query("applyed", "wf_hiprocinst", "billno billno,endtime endtime", "endtime desc");
		assertEquals(Collections.singletonList("B-1"), list(applyed));
		assertEquals(1L, count(applyed));
	}

	@Test
	void multipleTablesListTheSavedSchemeSorted() {
		// (billno = B-1 or billno = B-9 or billno = B-4) and an unknown field: the unknown field's condition is left out
		String condition = "{'filterRow':[{'fieldName':'billno','compareType':'=','value':['B-1']},"
				+ "{'fieldName':'billno','compareType':'=','value':['B-9'],'logic':'or'},{'fieldName':'billno','compareType':'in','value':['B-4'],'logic':'or'},"
				+ "{'fieldName':'nosuchfield','compareType':'=','value':['x'],'logic':'and'}]}";
		// The scheme row's id, as text, is what the message-centre params take as the scheme.
		String scheme = String.valueOf(TestRows.insert("bas_filterscheme", "formId", "wf_msg_center", "filterCondition", condition));
		MessageCenterParams params = messageCenter(scheme, Arrays.asList("billno", "subject", "handlestate"), "billno", "desc");
		// Of the bills named by the scheme, B-1 and B-9 are user 10's tasks, while B-4 belongs to
		// user 20. Sorting by billno desc puts B-9 first.
		List<Map<String, Object>> data = data(run(new GetProcessDataListByMultipleTablesCmd("toHandle", params)));
		assertEquals(Arrays.asList("B-9", "B-1"), billNos(data, "billno"));
		assertEquals("主题B-9", data.get(0).get("subject"));
		assertEquals("待审批", data.get(0).get("handlestatedesc"));
		// The limit was never set on these params, and after the call it reads 20.
		assertEquals(20, params.getLimit());
		// the handled records filtered on the same scheme, through the record's (d) columns
		assertEquals(Collections.singletonList("B-1"), billNos(data(run(new GetProcessDataListByMultipleTablesCmd("handled", params))), "billno"));

		// without a scheme: the tasks transferred to the user, the records of those they transferred and delegated
		params = messageCenter(null, Arrays.asList("billno", "sendername"), "billno", "asc");
		// B-12 alone has user 10's transfer participant row, and its assignee, Zhang, is shown as
		// the sender.
		List<Map<String, Object>> transferred = data(run(new GetProcessDataListByMultipleTablesCmd("transferToHandle", params)));
		assertEquals(Collections.singletonList("B-12"), billNos(transferred, "billno"));
		assertEquals("Zhang", transferred.get(0).get("sendername"));
		// B-13 appears because its handle log, owned by user 10, is of type transfer.
		assertEquals(Collections.singletonList("B-13"), billNos(data(run(new GetProcessDataListByMultipleTablesCmd("transferHandled", params))), "billno"));
		// B-6 appears because its handle log, owned by user 10, is of type delegate.
		assertEquals(Collections.singletonList("B-6"), billNos(data(run(new GetProcessDataListByMultipleTablesCmd("delegateHandled", params))), "billno"));
		// No task is delegated to user 10, and the result is an empty list, not null.
		assertEquals(Collections.emptyList(), data(run(new GetProcessDataListByMultipleTablesCmd("delegateToHandle", params))));
	}

	@Test
	void singleTableListAliasesSortsAndComputesDurations() {
		MessageCenterParams params = messageCenter(null, Arrays.asList("billno", "handlestate", "createdate"), "createdate", "desc");
		// Each record's createDate is its time plus five minutes further back: B-5 at 15 minutes
		// ago, B-2 at 25, B-1 at 35. So createdate desc gives B-5, B-2, B-1.
		List<Map<String, Object>> handled = data(run(new GetProcessDataListBySingleTableCmd("handled", params)));
		assertEquals(Arrays.asList("B-5", "B-2", "B-1"), billNos(handled, "billno"));
		assertEquals("已处理", handled.get(0).get("handlestatedesc"));

		params.setListFields(Arrays.asList("billno", "createdate", "handletime", "totalhandleduration"));
		params.setOrderByFields(Collections.singletonMap("billno", "asc"));
		List<Map<String, Object>> applyed = data(run(new GetProcessDataListBySingleTableCmd("applyed", params)));
		assertEquals(Arrays.asList("B-1", "B-7"), billNos(applyed, "billno"));
		// B-1's durationInMillis is 3,601,000 ms, just over one hour, and the expected text for it
		// is 1.01 hours.
		assertEquals("1.01小时", applyed.get(0).get("handletime"));
		assertEquals("1.01小时", applyed.get(0).get("totalhandleduration"));
		// With both work-calendar properties on, the realDurationInMillis of 1,800,000 ms is used,
		// which gives 0.5 hours.
		System.setProperty("wf.isOpenWorkCalendar", "true");
		System.setProperty("wf.enableWorkCalendar", "true");
		assertEquals("0.5小时", data(run(new GetProcessDataListBySingleTableCmd("applyed", params))).get(0).get("handletime"));

		params.setListFields(Arrays.asList("billno", "createdate", "handletime"));
		// The running B-1 executions were created 90 minutes ago, so the time since then is
		// expected to read 1.50 hours.
		List<Map<String, Object>> toApply = data(run(new GetProcessDataListBySingleTableCmd("toApply", params)));
		assertEquals(Collections.singletonList("B-1"), billNos(toApply, "billno"));
		assertEquals("1.50小时", toApply.get(0).get("handletime"));
	}

	/** Each row's values of the fields, a row's separated by blanks, the rows by commas. */
	private static String describe(List<Map<String, Object>> rows, String fields) {
		// Each value is written with String.valueOf, so a missing field appears as "null".
		List<String> items = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			List<String> values = new ArrayList<>();
			for (String field : fields.split(",")) {
				values.add(String.valueOf(row.get(field)));
			}
			items.add(String.join(" ", values));
		}
		return String.join(", ", items);
	}

	@Test
	void theListsNameTheStarterTheSenderTheBillsEntityAndThePresentAssigneesOfProcessesTheEngineRan() {
		// Users 31, 32 and 33 are the starter and the two approvers, and their names appear in the
		// lists below.
		insert("bos_user", "id", 31L, "name", TestRows.text("王五", "Wang"));
		insert("bos_user", "id", 32L, "name", TestRows.text("赵六", "Zhao"));
		insert("bos_user", "id", 33L, "name", TestRows.text("孙七", "Sun"));
		// The bos_entityobject name of wf_testorder is the text the lists show as entityname and
		// entrabillname.
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		entity.set("id", "E1");
		entity.set("number", "wf_testorder");
		entity.set("name", "订单");
		SaveServiceHelper.save(new DynamicObject[] { entity });
		// UserTask1 goes to user 32 and UserTask2 to user 33. The model is deployed as the submit
		// process of wf_testorder.
		ProcessRuns.deploy(TestRows.model("{}", "start:StartSignalEvent", "UserTask1:UserTask:{'participants':[32]}",
				"UserTask2:UserTask:{'participants':[33]}", "end:EndNoneEvent"), "wf_testorder", "submit");
		long first = insert("wf_testorder", "billno", "P-1");
		long second = insert("wf_testorder", "billno", "P-2");
		ProcessRuns.start("wf_testorder", first, "submit", Collections.singletonMap("_initiator_", 31L));
		ProcessRuns.start("wf_testorder", second, "submit", Collections.singletonMap("_initiator_", 31L));
		// After this call, P-1 waits at UserTask2 for user 33, while P-2 is still at UserTask1 for
		// user 32. Both processes were started by user 31.
		ProcessRuns.complete(first, 32L, "consent");

		MessageCenterParams params = messageCenter(null, Arrays.asList("billno", "startname", "sendername", "entityname"), "billno", "asc");
		params.setUserId(33L);
		// For P-1, user 32 completed the step before, so user 32's name is shown as the sender.
		assertEquals("P-1 王五 赵六 订单", describe(data(run(new GetProcessDataListByMultipleTablesCmd("toHandle", params))), "billno,startname,sendername,entityname"));
		params.setUserId(32L);
		// P-2 has had no step completed, so the sender shown is the starter, user 31.
		assertEquals("P-2 王五 王五 订单", describe(data(run(new GetProcessDataListByMultipleTablesCmd("toHandle", params))), "billno,startname,sendername,entityname"));
		params.setListFields(Arrays.asList("billno", "startname", "sendername", "entityname", "presentassignee", "handlestate"));
		// User 32's handled P-1 record shows user 31 as both starter and sender, and user 32's own
		// name as the present assignee.
		assertEquals("P-1 王五 王五 订单 赵六 handled", describe(data(run(new GetProcessDataListBySingleTableCmd("handled", params))),
				"billno,startname,sendername,entityname,presentassignee,handlestate"));
		params.setUserId(31L);
		params.setListFields(Arrays.asList("billno", "entrabillname", "presentassignee"));
		// The starter's running processes show the present assignee of each: user 33 for P-1 and
		// user 32 for P-2.
		assertEquals("P-1 订单 孙七, P-2 订单 赵六", describe(data(run(new GetProcessDataListBySingleTableCmd("toApply", params))), "billno,entrabillname,presentassignee"));

		// P-1 ends: its starter's finished processes, filtered on the subject, sorted in the default direction
		ProcessRuns.complete(first, 33L, "consent");
		// P-2 is still running, so only the finished P-1 can be listed, and it must pass the
		// subject condition. The empty sort direction checks the default sort direction.
		params.setScheme(String.valueOf(insert("bas_filterscheme", "formId", "wf_msg_center", "filterCondition",
				"{'filterRow':[{'fieldName':'subject','compareType':'is null','value':[]}]}")));
		params.setListFields(Collections.singletonList("billno"));
		params.setOrderByFields(Collections.singletonMap("billno", ""));
		assertEquals("P-1", describe(data(run(new GetProcessDataListBySingleTableCmd("applyed", params))), "billno"));
	}
}
