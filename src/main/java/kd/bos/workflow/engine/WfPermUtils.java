package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks of the workflow APIs.
 */
public class WfPermUtils {
	/** The permission item that lets a caller handle the tasks of other users. */
	public static final String PERMITEM_TASKHANDLE = "wf_taskhandle";

	private WfPermUtils() {
	}

	/** Whether the APIs of that scope check permissions: setting wf.api.checkPerm.&lt;scope&gt;, on by default. */
	public static boolean isNeedCheckApiPer(String scope) {
		// Only "false" in any case turns the check off. An unset setting reads as the text "null",
		// so the check stays on.
		return !"false".equalsIgnoreCase(String.valueOf(WfConfigurationUtil.getConfigCenterVal("wf.api.checkPerm." + scope)));
	}

	/** Whether the user takes part in every one of the tasks (a running or a historic participant of each). */
	public static boolean isTaskRelationship(List<Long> taskIds, Long userId) {
		// A task id repeated in the list only needs to be found once.
		Set<Long> related = new HashSet<>(taskIds.size());
		QFilter[] filters = { new QFilter("taskId", "in", taskIds), new QFilter("userId", "=", userId) };
		// Both the running and the historic participants are read, so a task that has already
		// moved to history still counts.
		for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
			for (DynamicObject row : QueryServiceHelper.query(entity, "taskId", filters)) {
				related.add(row.getLong("taskId"));
			}
		}
		return related.containsAll(taskIds);
	}

	/** Whether the current user may handle tasks of other users through the APIs of that scope. */
	public static boolean hasTaskHandlerPerm(String scope) {
		// Checks the request's current user, whatever user the tasks belong to.
		return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), scope, PERMITEM_TASKHANDLE);
	}
}
