package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.identity.UserInfo;

/**
 * Lookups shared by the process-assistant lists: process names, current assignees and users'
 * avatars.
 */
public class ProcessAssistantUtil {

	private ProcessAssistantUtil() {
	}

	/** The names of the process definitions, in the current language, by id. */
	public static Map<Long, String> getProcdefNameByProcdefId(Set<Long> procdefIds) {
		// Ids that match no definition get no entry.
		Map<Long, String> names = new HashMap<>(procdefIds.size());
		for (DynamicObject def : QueryServiceHelper.query("wf_processdefinition", "id,name",
				new QFilter[] { new QFilter("id", "in", procdefIds) })) {
			names.put(def.getLong("id"), def.getString("name"));
		}
		return names;
	}

	/** The present assignees of the running process instances (their top executions), by instance id. */
	public static Map<Long, String> getPresentAssignee(Set<Long> procInstIds) {
		Map<Long, String> assignees = new HashMap<>(procInstIds.size());
		for (DynamicObject execution : QueryServiceHelper.query("wf_execution", "processInstanceId,presentAssignee",
				new QFilter[] { new QFilter("processInstanceId", "in", procInstIds), new QFilter("parentId", "=", 0L) })) {
			// Instances without such an execution get no entry.
			assignees.put(execution.getLong("processInstanceId"), execution.getString("presentAssignee"));
		}
		return assignees;
	}

	/** The user's id, name and avatar URL ("imgUrl"); empty when there is no such user. */
	public static Map<String, Object> queryUserInfo(Long userId) {
		Map<String, Object> info = new HashMap<>(3);
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name,picturefield",
				new QFilter[] { new QFilter("id", "=", userId) });
		if (user != null) {
			info.put("id", user.getLong("id"));
			info.put("name", user.getString("name"));
			// imgUrl is the picturefield value as it is stored.
			info.put("imgUrl", user.getString("picturefield"));
		}
		return info;
	}

	/** The users' avatars, by the text of their ids. */
	public static Map<String, UserInfo> queryUserInfos(Set<Long> userIds) {
		Map<String, UserInfo> infos = new HashMap<>(userIds.size());
		for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,picturefield",
				new QFilter[] { new QFilter("id", "in", userIds) })) {
			// Keyed by the id's text; for example, id 1001 gives "1001". Ids with no user get no
			// entry.
			infos.put(String.valueOf(user.getLong("id")), new UserInfo(user.getString("picturefield")));
		}
		return infos;
	}
}
