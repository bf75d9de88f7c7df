/*
 * With this key, the retention is read from
 * workflow.schedule.addressingMsgByJobRecord.retentionDays.
 */
package kd.bos.workflow.engine.impl.handler;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Deletes the completed addressing jobs (address-process-event) from the workflow job records.
 */
public class DeleteAddressingMsgByJobRecord extends AbstractDeleteDatasByTimeHandler {

	@Override
	public String getKey() {
		return "addressingMsgByJobRecord";
	}

	@Override
	protected String getEntityNumber() {
		return "wf_job";
	}

	@Override
	protected String getTimeField() {
		return "endTime";
	}

	@Override
	protected QFilter getFilter() {
		// Both conditions must hold, and the base handler also requires endTime before the cutoff:
		// with the 30-day default, a completed job of this handler type that ended 31 days ago is
		// deleted.
		return new QFilter("jobHandlerType", "=", "address-process-event").and("state", "=", JobStateEnum.COMPLETED.getNumber());
	}
}
