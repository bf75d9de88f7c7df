package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * Lookups of tasks' participants.
 */
public class TaskUtils {

	private TaskUtils() {
	}

	/** The users taking part in the task itself (not in its joint-review sub-tasks), each once. */
	public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
		List<Long> userIds = new ArrayList<>();
		// Reads through the identity link manager of the current command context, matching only
		// participant links of this exact task id.
		for (IdentityLinkEntity link : Context.getCommandContext().getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("type", "=", "participant") })) {
			// contains keeps each user once, in first-seen order, so a user with several
			// participant links is listed once.
			if (!userIds.contains(link.getUserId())) {
				userIds.add(link.getUserId());
			}
		}
		return userIds;
	}
}
