package kd.bos.bec.model;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A business event as the event centre raises it. Its JSON names its kind (eventType), so a job's
 * configuration gives back an event of the same class.
 */
@JSONType(typeKey = "eventType", seeAlso = { EntityEvent.class })
public class KDBizEvent {
	// A subclass must be listed in seeAlso for its eventType to be resolved when it is read.
	private String eventNumber;

	public String getEventNumber() {
		return eventNumber;
	}

	public void setEventNumber(String eventNumber) {
		this.eventNumber = eventNumber;
	}
}
