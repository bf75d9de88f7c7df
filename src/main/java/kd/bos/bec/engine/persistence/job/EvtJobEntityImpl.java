package kd.bos.bec.engine.persistence.job;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

public class EvtJobEntityImpl extends JobEntityImpl implements EvtJobEntity {
	/** Not stored: the sub-application is kept in the handler configuration. */
	private String appNumForSubApp;

	/** A new evt_job object; a manager replaces it with the one it wraps. */
	public EvtJobEntityImpl() {
		// Built from evt_job's metadata, so a job made with new already has all of that entity's
		// properties.
		dynamicObject = BusinessDataServiceHelper.newDynamicObject("evt_job");
	}

	@Override
	public Long getEventId() {
		// Read from the process instance id, so setting that id also sets the event.
		return getProcessInstanceId();
	}

	@Override
	public String getAppNumForSubApp() {
		return appNumForSubApp;
	}

	@Override
	public void setAppNumForSubApp(String appNumForSubApp) {
		this.appNumForSubApp = appNumForSubApp;
	}
}
