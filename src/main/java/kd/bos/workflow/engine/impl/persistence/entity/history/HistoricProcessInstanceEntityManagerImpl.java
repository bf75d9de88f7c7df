package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricProcessInstanceEntityManagerImpl extends AbstractEntityManager<HistoricProcessInstanceEntity> implements HistoricProcessInstanceEntityManager {

	public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
		return HistoricProcessInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hiprocinst";
	}

	@Override
	public List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businessKey) {
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey), new QFilter("endTime", "is null", null) },
				getSelectFields(), "createDate desc, id desc");
	}

	@Override
	public List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long procInstId) {
		return findByQueryFilters(new QFilter[] { new QFilter("superProcessInstanceId", "=", procInstId) });
	}
}
