package kd.bos.workflow.bpmn.diff.util;

import java.util.UUID;

/**
 * Helpers for comparing models.
 */
public class BpmnDiffUtil {

	private BpmnDiffUtil() {
	}

	/**
	 * A new id for an element of a list property (participants, time controls...), by which a
	 * comparison matches the element: the prefix and a random part, for example
	 * "participant_3f2a...".
	 */
	public static String getListElementId(String prefix) {
		// A UUID without hyphens is 32 hex characters. The prefix "participant" gives a
		// 44-character id. Each call gives a new id, so keep the id once made.
		return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
	}
}
