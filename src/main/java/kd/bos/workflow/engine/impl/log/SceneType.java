package kd.bos.workflow.engine.impl.log;

/**
 * Where a trace log is taken: participant calculation, a timer, the flow of a process. A command
 * keeps one ended log per scene.
 */
public enum SceneType {
	/**
	 * getType is the value written to the sceneType column of wf_runtimelog.
	 */
	PARTICIPANT("participant"), TIMER("timer"), FLOW("flow");

	private final String type;

	SceneType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
