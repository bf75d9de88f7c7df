package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Whether a node is passed without running it, how (its execution type in history) and why.
 */
public class SkipInfo {

	private final boolean skip;
	private final String executionType;
	private final String skipReason;

	/**
	 * All three fields are fixed when the object is made and are taken as given, null included.
	 */
	public SkipInfo(boolean skip, String executionType, String skipReason) {
		this.skip = skip;
		this.executionType = executionType;
		this.skipReason = skipReason;
	}

	public boolean isSkip() {
		return skip;
	}

	public String getExecutionType() {
		return executionType;
	}

	public String getSkipReason() {
		return skipReason;
	}
}
