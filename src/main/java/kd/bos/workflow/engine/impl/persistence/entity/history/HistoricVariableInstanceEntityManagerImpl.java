/*
 * Manages history variable records, whose entity follows the current separate storage key, and
 * finds one variable of a task by its name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity> implements HistoricVariableInstanceEntityManager {

	public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
		return HistoricVariableInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// The storage key is read on each call, so every lookup goes to the storage that is
		// current at that moment.
		return EntityNumberConstant.getHiVariableInstEntityNumber(SeparateStorageType.getCurrentKey());
	}

	@Override
	public HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String varName) {
		List<HistoricVariableInstanceEntity> found = findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("name", "=", varName) });
		// Both filters must match. When several rows match, the first one returned is given; when
		// none match, the result is null.
		return found.isEmpty() ? null : found.get(0);
	}
}
