package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Comment;

/**
 * An approval comment on a task (entity wf_hicomment).
 */
public interface CommentEntity extends Entity, Comment {

	@Override
	Long getTaskId();

	/**
	 * Neither this interface nor CommentEntityImpl sets type or decisionType, so their values come
	 * from the stored record.
	 */
	String getType();

	String getDecisionType();

	String getResultNumber();

	void setBusinessKey(String businessKey);

	/** The result's name, as a third-party record gives it. */
	void setResultName(ILocaleString resultName);
}
