/*
 * Holds one engine's name and configuration. close removes the engine from the ProcessEngines
 * registry by its name, so a closed default engine is no longer returned by
 * getDefaultProcessEngine.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * A process engine, built from its configuration.
 */
public class ProcessEngine {
	/**
	 * getDefaultProcessEngine looks the engine up under this name.
	 */
	public static final String NAME_DEFAULT = "default";

	private final String name;
	private final ProcessEngineConfigurationImpl processEngineConfiguration;

	public ProcessEngine(String name, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.name = name;
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public String getName() {
		return name;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public void close() {
		ProcessEngines.unregister(this);
	}
}
