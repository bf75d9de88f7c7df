package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Helpers of the business flows.
 */
public class BizFlowUtil {

	private BizFlowUtil() {
	}

	public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
		List<Long> keys = new ArrayList<>(businessKeys.size());
		for (String businessKey : businessKeys) {
			keys.add(Long.valueOf(businessKey));
		}
		return keys;
	}

	/** The entity's name, kept in entityMap once read. */
	public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
		return entityMap.computeIfAbsent(entityNumber,
				number -> EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue());
	}
}
