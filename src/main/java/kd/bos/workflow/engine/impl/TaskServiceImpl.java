/*
 * Answers whether a task with the given id exists, asking the task manager with an id-equality
 * filter inside an engine command.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.TaskService;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

	@Override
	public boolean getTaskExistStatus(Long taskId) {
		return getCommandExecutor().execute(
				commandContext -> commandContext.getTaskEntityManager().exist(new QFilter[] { new QFilter("id", "=", taskId) }));
	}
}
