/*
 * Keeps the node's engines in a concurrent map by name. init and destroy are synchronized, so only
 * one thread builds an engine at a time. The volatile flag lets isInitialized be read without the
 * lock.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The process engines of this node. init builds the default engine once; destroy closes them all.
 */
public class ProcessEngines {
	private static final Log logger = LogFactory.getLog(ProcessEngines.class);
	private static final Map<String, ProcessEngine> processEngines = new ConcurrentHashMap<>();
	private static volatile boolean isInitialized;

	private ProcessEngines() {
	}

	public static synchronized void init() {
		if (isInitialized) {
			return;
		}
		// getDefaultProcessEngine finds this engine only if the configuration gives it the name
		// NAME_DEFAULT.
		ProcessEngine engine = new ProcessEngineConfigurationImpl().buildProcessEngine();
		processEngines.put(engine.getName(), engine);
		isInitialized = true;
		logger.info("initialised process engine " + engine.getName());
	}

	public static ProcessEngine getDefaultProcessEngine() {
		return processEngines.get(ProcessEngine.NAME_DEFAULT);
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	static void unregister(ProcessEngine engine) {
		processEngines.remove(engine.getName());
	}

	public static synchronized void destroy() {
		// Loops over a copy because each close calls unregister, which removes the engine from the
		// map being walked.
		for (ProcessEngine engine : new ArrayList<>(processEngines.values())) {
			engine.close();
		}
		processEngines.clear();
		isInitialized = false;
	}
}
