package kd.bos.workflow.bpmn.model;

import java.util.List;

/** One group of input parameters of a service call. */
public class InParameter {

	/**
	 * Null when the group's JSON has no params.
	 */
	private List<Parameter> params;

	public List<Parameter> getParams() {
		return params;
	}
}
