/*
 * Looks up the comment's task and copies the task's business key when the task is found. It then
 * stamps the creation date and inserts the comment.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Writes a comment of a task; it takes the bill of the task when the task is running.
 */
public class AddCommentCmd implements Command<Void>, Serializable {
	private static final long serialVersionUID = 1L;

	private final CommentEntity comment;

	public AddCommentCmd(CommentEntity comment) {
		this.comment = comment;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findById(comment.getTaskId());
		// When no task is found, the comment keeps whatever business key it already carried.
		if (task != null) {
			comment.setBusinessKey(task.getBusinessKey());
		}
		// The date is set on the underlying dynamic object at execute time, replacing any value
		// the caller set.
		comment.getDynamicObject().set("createDate", new Date());
		commandContext.getCommentEntityManager().insert(comment);
		return null;
	}
}
