package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.cmd.job.EvtJobHandleStrategy;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

/**
 * A job's source names the database route it is stored in. Business-event jobs ("event") are
 * handled by EvtJobHandleStrategy on every route; other job types have no strategy here yet.
 */
public class JobHandleStrategyFactory {
	public static final String EVENT_JOB_TYPE = "event";

	private JobHandleStrategyFactory() {
	}

	public static String genenateSource(String routeKey) {
		return routeKey;
	}

	public static String getDBRouteKey(String source) {
		return WfUtils.isEmpty(source) ? DBRoute.workflow.getRouteKey() : source.trim();
	}

	public static String getWFSource() {
		return genenateSource(DBRoute.workflow.getRouteKey());
	}

	/** The strategy for jobs of that type stored at the source, or null. */
	public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
		return EVENT_JOB_TYPE.equals(jobType) ? new EvtJobHandleStrategy() : null;
	}

	/** The strategy for jobs of that type stored in the workflow database, or null. */
	public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
		return EVENT_JOB_TYPE.equals(jobType) ? new EvtJobHandleStrategy() : null;
	}
}
