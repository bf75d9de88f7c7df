package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity> implements HistoricTaskInstanceEntityManager {

	public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
		return HistoricTaskInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hitaskinst";
	}

	@Override
	public List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date before, String orderBy, int size) {
		return findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("createDate", "<", before) },
				getSelectFields(), orderBy, size);
	}
}
