/*
 * Gives the base manager the implementation class and the fixed entity number, so all its
 * operations work on participant rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity> implements HistoricIdentityLinkEntityManager {

	public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
		return HistoricIdentityLinkEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Unlike the activity and process managers, this name does not change with the
		// separate-storage key.
		return "wf_hiparticipant";
	}
}
