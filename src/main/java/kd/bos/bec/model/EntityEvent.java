package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * An event raised on bills of one entity, such as an operation on them.
 */
@JSONType(typeName = "entity")
public class EntityEvent extends KDBizEvent {
	/**
	 * The class's type name "entity" is the eventType value that marks this class in job JSON;
	 * renaming it leaves stored jobs unreadable as EntityEvent.
	 */
	private String entityNumber;
	/**
	 * Starts empty, so a fresh event has an empty list; the setter can still put null.
	 */
	private List<String> businesskeys = new ArrayList<>();

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<String> getBusinesskeys() {
		return businesskeys;
	}

	public void setBusinesskeys(List<String> businesskeys) {
		this.businesskeys = businesskeys;
	}
}
