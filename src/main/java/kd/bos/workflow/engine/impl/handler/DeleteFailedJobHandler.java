package kd.bos.workflow.engine.impl.handler;

/**
 * Deletes the failed jobs (dead-letter jobs kept after their process ended).
 */
public class DeleteFailedJobHandler extends AbstractDeleteDatasByTimeHandler {

	@Override
	public String getKey() {
		return "failedJob";
	}

	@Override
	protected String getEntityNumber() {
		return "wf_failedjob";
	}

	@Override
	protected String getTimeField() {
		// Aged by creation date; retention is read from workflow.schedule.failedJob.retentionDays.
		return "createDate";
	}
}
