package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;

public class EvtTimerJobEntityImpl extends AbstractEvtJobEntityImpl implements EvtTimerJobEntity {

	public EvtTimerJobEntityImpl() {
	}

	/** The timer job read from a row of evt_timerjob. */
	public EvtTimerJobEntityImpl(DynamicObject row) {
		// The row is kept as given, not copied.
		dynamicObject = row;
	}
}
