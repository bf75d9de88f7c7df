package kd.bos.workflow.service;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * The workflow service that other parts of the platform call (its BOS service name is
 * IWorkflowService).
 */
public interface WorkflowService {

	TaskService getTaskService();

	RepositoryService getRepositoryService();

	HistoryService getHistoryService();

	/** A new comment, to be filled and given to addComment. */
	Comment createNewComment();

	/**
	 * The comment must come from createNewComment: the implementation casts it to CommentEntity.
	 */
	void addComment(Comment comment);

	/** A new third-party approval record, to be filled and given to addTrdComment. */
	ThirdCommentInfo createNewTrdComment();

	/** Writes the record as a comment of its task, at its audit time (now when it has none). */
	void addTrdComment(ThirdCommentInfo thirdCommentInfo);

	RuntimeService getRuntimeService();
}
