package kd.bos.workflow.bpmn.model;

import java.util.List;

/** A decision a user task offers; a reject decision names the nodes it may go back to. */
public class DecisionOption {

	private String number;
	/**
	 * Null or empty for a decision that is not a reject.
	 */
	private List<SelectNodesModel> rejectOptions;

	public String getNumber() {
		return number;
	}

	public List<SelectNodesModel> getRejectOptions() {
		return rejectOptions;
	}
}
