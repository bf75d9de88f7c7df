/*
 * Stores wf_hicompactrela rows through the base manager, under a fixed entity number, and deletes
 * them by process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricCompactRelaEntityManagerImpl extends AbstractEntityManager<HistoricCompactRelaEntity>
		implements HistoricCompactRelaEntityManager {

	public HistoricCompactRelaEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricCompactRelaEntity> getManagedEntityClass() {
		return HistoricCompactRelaEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hicompactrela";
	}

	@Override
	public void deleteByProcInstId(Long procInstId) {
		// The filter matches every row of the instance, not just one, so an instance with several
		// links loses them all.
		deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId) });
	}
}
