package kd.bos.workflow.bpmn.model;

/** A node that waits as its timing model says before the process goes on. */
public class TimingWaitTask extends FlowNode {

	/**
	 * Null when the JSON gives no timing settings.
	 */
	private TimingModel timingModel;

	public TimingModel getTimingModel() {
		return timingModel;
	}
}
