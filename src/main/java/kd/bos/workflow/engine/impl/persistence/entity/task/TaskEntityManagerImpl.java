package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

	public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TaskEntity> getManagedEntityClass() {
		return TaskEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_task";
	}

	@Override
	public List<TaskEntity> findTasksByBusinessKey(String businessKey) {
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey) });
	}

	@Override
	public TaskEntity findById(Long id, String selectFields) {
		List<TaskEntity> found = findByQueryFilters(new QFilter[] { new QFilter("id", "=", id) }, selectFields, null);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date before, String orderBy, int size) {
		return findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("createDate", "<", before) },
				getSelectFields(), orderBy, size);
	}
}
