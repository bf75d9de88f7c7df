package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/**
 * Checks on collections that take null as empty.
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		// A null collection counts as empty.
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
