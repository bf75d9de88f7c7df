package kd.bos.workflow.engine.impl.handler;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Deletes the completed jobs of the business-event centre, which addressed its events to their
 * subscribers, from its job records.
 */
public class DeleteAddressingMsgByEvtLog extends AbstractDeleteDatasByTimeHandler {

	@Override
	public String getKey() {
		// Retention is read from workflow.schedule.addressingMsgByEvtLog.retentionDays.
		return "addressingMsgByEvtLog";
	}

	@Override
	protected String getEntityNumber() {
		return "evt_job";
	}

	@Override
	protected String getTimeField() {
		return "endTime";
	}

	@Override
	protected QFilter getFilter() {
		// Only completed jobs, aged by their end time; jobs in other states stay.
		return new QFilter("state", "=", JobStateEnum.COMPLETED.getNumber());
	}
}
