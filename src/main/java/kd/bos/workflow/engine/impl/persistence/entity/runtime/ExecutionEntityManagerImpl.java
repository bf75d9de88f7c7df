package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.ProcessInstanceFinishListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

	public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ExecutionEntity> getManagedEntityClass() {
		return ExecutionEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_execution";
	}

	// -- a process instance has ended (issue 11) --
	@Override
	public void processInstanceEnded(ExecutionEntity processInstance) {
		Context.getCommandContext().addCloseListener(new ProcessInstanceFinishListener(processInstance,
				new ArrayList<>(Collections.singletonList(processInstance.getEntityNumber())),
				new ArrayList<>(Collections.singletonList(processInstance.getBusinessKey())), WfConfigurationUtil.useCleanFrame()));
	}
}
