/*
 * Reads a rule-task relation's rule, task and user ids from its dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {

	@Override
	public Long getRuleId() {
		return dynamicObject.getLong("ruleId");
	}

	@Override
	public Long getTaskId() {
		return dynamicObject.getLong("taskId");
	}

	@Override
	public Long getUserId() {
		return dynamicObject.getLong("userId");
	}
}
