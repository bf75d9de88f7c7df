package kd.bos.workflow.engine.history.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows that are packed into one JSON text (see CollectionBinder), in their order.
 */
public class CollectionSerialize {
	/**
	 * The live list, not a copy: deserializeFromString appends to it and rows keep their added
	 * order.
	 */
	private final List<DynamicObject> dynamicObjects = new ArrayList<>();

	public void addDynamicObjects(List<DynamicObject> objects) {
		dynamicObjects.addAll(objects);
	}

	public List<DynamicObject> getDynamicObjects() {
		return dynamicObjects;
	}
}
