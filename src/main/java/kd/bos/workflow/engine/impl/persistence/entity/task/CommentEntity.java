package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An approval comment on a task (entity wf_hicomment).
 */
public interface CommentEntity extends Entity {

	Long getTaskId();

	String getType();

	String getDecisionType();

	String getResultNumber();
}
