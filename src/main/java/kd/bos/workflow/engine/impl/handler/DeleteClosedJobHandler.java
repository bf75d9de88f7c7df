package kd.bos.workflow.engine.impl.handler;

/**
 * Deletes the history of jobs (moved there when their process ended).
 */
public class DeleteClosedJobHandler extends AbstractDeleteDatasByTimeHandler {

	@Override
	public String getKey() {
		return "closedJob";
	}

	@Override
	protected String getEntityNumber() {
		return "wf_historicjobrecord";
	}

	@Override
	protected String getTimeField() {
		// Aged by end time; retention is read from workflow.schedule.closedJob.retentionDays.
		return "endTime";
	}
}
