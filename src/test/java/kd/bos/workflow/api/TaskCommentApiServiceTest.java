/*
 * Tests the two add-comment APIs for a task. Setup creates a task for business key 2001 whose
 * current participant is user 1, the caller, and whose history participant is user 7 with number
 * u7. AddTaskCommentApiService and AddTrdTaskCommentApiService take the map built by params() and
 * write wf_hicomment rows, which comments() reads back as text. The tests check successful writes
 * and refusals for missing parameters, an unknown task, an unrelated user and a missing
 * permission, and that refused calls write nothing.
 */
package kd.bos.workflow.api;

import static kd.bos.workflow.testing.TestRows.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.testing.EngineTestSupport;

/** The comment APIs write a comment on a task for a user related to it; the caller is user 1. */
class TaskCommentApiServiceTest {
	private long taskId;

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		taskId = insert("wf_task", "businessKey", "2001", "entityNumber", "wf_testbill");
		// User 1 is a current participant and user 7 only a history participant; both count as
		// related to the task.
		insert("wf_participant", "taskId", taskId, "userId", 1L);
		insert("wf_hiparticipant", "taskId", taskId, "userId", 7L);
		insert("bos_user", "id", 7L, "number", "u7");
	}

	@AfterEach
	void revoke() {
		// One test grants the handler permission, so it is revoked after each test to keep the
		// others running without it.
		PermissionServiceHelper.grant(1L, "api_v1", WfPermUtils.PERMITEM_TASKHANDLE, false);
	}

	private Map<String, Object> params(Object user, Object task) {
		Map<String, Object> params = new HashMap<>();
		// A String user goes under userNumber and anything else under userId, so one helper covers
		// both ways of naming the user.
		params.put(user instanceof String ? "userNumber" : "userId", user);
		params.put("taskId", task);
		params.put("resultNumber", "consent");
		params.put("auditMessage", "fine");
		params.put("subactivityName", "audit");
		return params;
	}

	/**
	 * Rows come back ordered by id, so they appear in insert order. Fields are space-separated and
	 * each row ends with ';', so an empty string means no comment rows exist.
	 */
	private static String comments() {
		StringBuilder text = new StringBuilder();
		DynamicObjectCollection rows = QueryServiceHelper.query("wf_hicomment",
				"userId,resultNumber,message,resultName,terminalWay,subactivityname,businessKey,time", null, "id");
		for (DynamicObject row : rows) {
			text.append(row.getLong("userId")).append(' ').append(row.getString("resultNumber")).append(' ')
					.append(row.getString("message")).append(' ').append(row.getString("resultName")).append(' ')
					.append(row.getString("terminalWay")).append(' ').append(row.getString("subactivityname")).append(' ')
					.append(row.getString("businessKey")).append(' ').append(row.getDate("time").getTime()).append(';');
		}
		return text.toString();
	}

	@Test
	void taskCommentIsWrittenForARelatedUser() {
		Map<String, Object> params = params(1L, taskId);
		// An explicit auditTime is stored as the comment time, which shows up as 1000 in the first
		// row.
		params.put("auditTime", 1000L);
		ApiResult result = new AddTaskCommentApiService().doCustomService(params);
		assertTrue(result.getSuccess());
		assertEquals("addTaskComment sucesss", result.getData());
		// by user number, with a message per language, for another user: the caller needs the handler permission
		PermissionServiceHelper.grant(1L, "api_v1", WfPermUtils.PERMITEM_TASKHANDLE, true);
		// Here the taskId is passed as a String and is still accepted.
		params = params("u7", String.valueOf(taskId));
		Map<String, String> message = new LinkedHashMap<>();
		message.put("zh_CN", "good");
		// auditMessage may also be a map per language, and its zh_CN value becomes the stored
		// message.
		params.put("auditMessage", message);
		// Without auditTime the time is taken at write, so it can be no earlier than this
		// timestamp.
		long before = new Date().getTime();
		assertTrue(new AddTaskCommentApiService().doCustomService(params).getSuccess());
		String[] rows = comments().split(";");
		// The plain API leaves resultName null and stores "api" as the terminal way.
		assertEquals("1 consent fine null api audit 2001 1000", rows[0]);
		assertTrue(rows[1].startsWith("7 consent good null api audit 2001 "));
		assertTrue(Long.parseLong(rows[1].substring(rows[1].lastIndexOf(' ') + 1)) >= before);
	}

	@Test
	void taskCommentIsRefused() {
		Map<String, Object> params = params(1L, taskId);
		// Without subactivityName the call fails with the parameter-error message.
		params.remove("subactivityName");
		// "\u53c2\u6570\u9519\u8bef": wrong parameters
		assertTrue(new AddTaskCommentApiService().doCustomService(params).getMessage().startsWith("\u53c2\u6570\u9519\u8bef"));
		// taskId + 1 matches no task, so the message names taskId. User 8 is not related, so the
		// next refusal starts with userId.
		assertTrue(new AddTaskCommentApiService().doCustomService(params(1L, taskId + 1)).getMessage().contains("taskId"));
		ApiResult unrelated = new AddTaskCommentApiService().doCustomService(params(8L, taskId));
		assertTrue(unrelated.getMessage().startsWith("userId"));
		// a related user, not the caller, and the caller lacks the handler permission ("\u60a8\u6ca1\u6709")
		ApiResult noPerm = new AddTaskCommentApiService().doCustomService(params(7L, taskId));
		assertTrue(noPerm.getMessage().startsWith("\u60a8\u6ca1\u6709"));
		assertEquals(false, noPerm.getSuccess());
		assertEquals("", comments());
	}

	@Test
	void thirdPartyRecordIsWritten() {
		Map<String, Object> params = params(1L, taskId);
		params.put("resultName", "agreed");
		params.put("auditTime", 5000L);
		ApiResult result = new AddTrdTaskCommentApiService().doCustomService(params);
		assertEquals("addTrdTaskComment sucesss", result.getData());
		// Unlike the plain API, the third-party API stores the given resultName.
		assertEquals("1 consent fine agreed api audit 2001 5000;", comments());
	}

	@Test
	void thirdPartyRecordIsRefusedWithoutPermission() {
		// User 8 is refused as unrelated. u7 is related, but the caller lacks the handler
		// permission.
		assertTrue(new AddTrdTaskCommentApiService().doCustomService(params(8L, taskId)).getMessage().startsWith("userId"));
		ApiResult noPerm = new AddTrdTaskCommentApiService().doCustomService(params("u7", taskId));
		assertTrue(noPerm.getMessage().startsWith("\u60a8\u6ca1\u6709"));
		assertEquals("", comments());
	}
}
