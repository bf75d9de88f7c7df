/*
 * Connects task handle log entities to the generic AbstractEntityManager by supplying the
 * implementation class and the entity name it works with; everything else comes from the
 * superclass and the engine configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

	public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
		return TaskHandleLogEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		// Must match the entity the rows live in, the same name given in TaskHandleLogEntity's
		// description.
		return "wf_taskhandlelog";
	}
}
