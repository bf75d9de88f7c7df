/*
 * Pairs the process definition of a timer start with the id of its start activity, the input that
 * IProcessStarter.startProcess takes.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * A timer start: the process definition and its start activity.
 */
public class TimingStartProcessParam {

	private final ProcessDefinitionEntity processDefinition;
	private final String startActivityId;

	/**
	 * Both fields are final and are set only here, with no check, so a null passes through.
	 */
	public TimingStartProcessParam(ProcessDefinitionEntity processDefinition, String startActivityId) {
		this.processDefinition = processDefinition;
		this.startActivityId = startActivityId;
	}

	public ProcessDefinitionEntity getProcessDefinition() {
		return processDefinition;
	}

	public String getStartActivityId() {
		return startActivityId;
	}
}
