package kd.bos.workflow.engine.runtime;

import java.util.Date;

import kd.bos.workflow.engine.WfUtils;

/**
 * The engine's clock, which says when timer jobs are due.
 */
public class Clock {

	/**
	 * Due times are judged against WfUtils.now().
	 */
	public Date getCurrentTime() {
		return WfUtils.now();
	}
}
