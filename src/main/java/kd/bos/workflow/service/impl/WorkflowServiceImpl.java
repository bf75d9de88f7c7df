/*
 * Serves WorkflowService from task, repository, history and runtime service objects created once
 * per instance and returned by their getters. Comments are written through the inherited command
 * executor. createNewComment takes a new entity from the default process engine's comment entity
 * manager. addComment runs AddCommentCmd on that entity. addTrdComment copies a third-party
 * approval record onto such an entity and stores it through addComment.
 */
package kd.bos.workflow.service.impl;

import java.util.Date;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cmd.task.AddCommentCmd;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl extends ServiceImpl implements WorkflowService {
	/**
	 * Each service object is made with this instance and handed out as is, so every caller of a
	 * getter shares it.
	 */
	private final TaskService taskService = new TaskServiceImpl();
	private final RepositoryService repositoryService = new RepositoryServiceImpl();
	private final HistoryService historyService = new HistoryServiceImpl();

	@Override
	public TaskService getTaskService() {
		return taskService;
	}

	@Override
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	@Override
	public HistoryService getHistoryService() {
		return historyService;
	}

	@Override
	public Comment createNewComment() {
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommentEntityManager().create();
	}

	@Override
	public void addComment(Comment comment) {
		// The cast requires a CommentEntity, such as one from createNewComment; any other Comment
		// implementation fails with ClassCastException.
		getCommandExecutor().execute(new AddCommentCmd((CommentEntity) comment));
	}

	@Override
	public ThirdCommentInfo createNewTrdComment() {
		return new ThirdCommentInfo();
	}

	@Override
	public void addTrdComment(ThirdCommentInfo info) {
		CommentEntity comment = (CommentEntity) createNewComment();
		comment.setUserId(info.getUserId());
		comment.setTaskId(info.getTaskId());
		comment.setResultNumber(info.getResultNumber());
		// A record without an audit time is stamped with the moment of this call.
		comment.setTime(info.getAuditTime() == null ? new Date() : new Date(info.getAuditTime()));
		// The locale-aware message and result name are what the comment stores.
		comment.setMessage(info.getAuditMessageLocale());
		comment.setResultName(info.getResultNameLocale());
		comment.setTerminalWay(info.getTerminal());
		comment.setSubactivityname(info.getSubactivityName());
		// Going through addComment makes third-party records take the same AddCommentCmd path as
		// ordinary comments.
		addComment(comment);
	}

	// -- participants --
	private final RuntimeService runtimeService = new RuntimeServiceImpl();

	@Override
	public RuntimeService getRuntimeService() {
		return runtimeService;
	}
}
