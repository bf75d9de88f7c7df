/*
 * Stores rule-task relations (entity wf_ruletaskrelation) with only the inherited operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class RuleTaskRelationEntityManagerImpl extends AbstractEntityManager<RuleTaskRelationEntity> implements RuleTaskRelationEntityManager {

	public RuleTaskRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
		return RuleTaskRelationEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Names the entity that the inherited operations read and write.
		return "wf_ruletaskrelation";
	}
}
