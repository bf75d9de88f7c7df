/*
 * Holds one evt_loges log entry as a dynamic object, dated at construction with opdate set to now,
 * and exposes only its content text to read and write.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntityImpl extends AbstractEntity implements EventLogEntity {

	/** A new evt_loges object, dated now. */
	public EventLogEntityImpl() {
		dynamicObject = BusinessDataServiceHelper.newDynamicObject("evt_loges");
		dynamicObject.set("opdate", WfUtils.now());
	}

	@Override
	public String getContent() {
		return dynamicObject.getString("content");
	}

	@Override
	public void setContent(String content) {
		dynamicObject.set("content", content);
	}
}
