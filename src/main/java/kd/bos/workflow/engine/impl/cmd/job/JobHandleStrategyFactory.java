package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.cmd.job.EvtJobHandleStrategy;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

/**
 * A job's source names the database route it is stored in. Jobs of the workflow database (the
 * workflow's own and business-event ones) are handled by LocalJobHandleStrategy; business-event
 * jobs stored on a business route, and the scan of every route for event jobs ("event"), by
 * EvtJobHandleStrategy.
 */
public class JobHandleStrategyFactory {
	/**
	 * A job type, not a source: it selects the strategy that scans every route for event jobs,
	 * whatever the source.
	 */
	public static final String EVENT_JOB_TYPE = "event";

	private JobHandleStrategyFactory() {
	}

	/**
	 * A source is the route key itself; getDBRouteKey turns it back.
	 */
	public static String genenateSource(String routeKey) {
		return routeKey;
	}

	/**
	 * An empty source means the workflow route. Whitespace around a key is dropped, so "
	 * workflow-key " and "workflow-key" resolve to the same route.
	 */
	public static String getDBRouteKey(String source) {
		return WfUtils.isEmpty(source) ? DBRoute.workflow.getRouteKey() : source.trim();
	}

	public static String getWFSource() {
		return genenateSource(DBRoute.workflow.getRouteKey());
	}

	/** The strategy for jobs of that type stored at the source; an empty type means any job of the source. */
	public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
		// An event job, or a source on any route other than the workflow one, goes to
		// EvtJobHandleStrategy. Only a workflow source with another type is handled locally.
		if (EVENT_JOB_TYPE.equals(jobType) || !getWFSource().equals(getDBRouteKey(source))) {
			return new EvtJobHandleStrategy();
		}
		return new LocalJobHandleStrategy();
	}

	/** The strategy for jobs of that type stored in the workflow database, or null. */
	public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
		// Only event jobs have a local strategy here, so callers must handle null for any other
		// type.
		return EVENT_JOB_TYPE.equals(jobType) ? new EvtJobHandleStrategy() : null;
	}
}
