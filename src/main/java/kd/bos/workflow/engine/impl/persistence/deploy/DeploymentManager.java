package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * Holds the engine's cache of process models: the model a process instance runs, by instance id.
 * An ended process instance's model leaves it.
 */
public class DeploymentManager {
	/**
	 * A ConcurrentHashMap: it takes no null keys or values, and it is read and written without
	 * outside locking.
	 */
	private final Map<Long, BpmnModel> processDefinitionCache = new ConcurrentHashMap<>();

	public Map<Long, BpmnModel> getProcessDefinitionCache() {
		return processDefinitionCache;
	}
}
