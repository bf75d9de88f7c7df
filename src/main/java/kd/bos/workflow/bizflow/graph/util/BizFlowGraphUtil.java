package kd.bos.workflow.bizflow.graph.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;

/**
 * Helpers of the business flow graphs.
 */
public class BizFlowGraphUtil {

	private BizFlowGraphUtil() {
	}

	/** The key of a bill in the graphs: entity number and business key. */
	public static String getUniqueKey(String entityNumber, String businessKey) {
		// For example, "billA" and "42" give "billA_42". A null part appears as "null", as string
		// concatenation gives it.
		return entityNumber + "_" + businessKey;
	}

	/** Puts the bill number field of each entity (null when it has none) into fieldMap. */
	public static void initEntityBillNoField(Map<String, String> fieldMap, Set<String> entityNumbers) {
		for (String entityNumber : entityNumbers) {
			// Each entity's metadata is read once per call. An entity number repeated in fieldMap
			// from an earlier call is overwritten.
			fieldMap.put(entityNumber, EntityMetadataCache.getDataEntityType(entityNumber).getBillNo());
		}
	}

	/** Puts the bill number of each bill into billNoMap under the bill's unique key. */
	public static void initEntityBillNoMap(String entityNumber, Set<String> billIds, String billNoField, Map<String, String> billNoMap) {
		// With no bill number field, billNoMap is left as it is and no query runs.
		if (billNoField == null) {
			return;
		}
		// Every bill id must parse as a long. getLongBusinessKeys throws on the first one that
		// does not.
		QFilter[] filters = { new QFilter("id", "in", BizFlowUtil.getLongBusinessKeys(billIds)) };
		for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "id," + billNoField, filters)) {
			// The key is built the same way as a BillRelation's unique key, so a lookup by node
			// key finds the bill number.
			billNoMap.put(getUniqueKey(entityNumber, bill.getString("id")), bill.getString(billNoField));
		}
	}
}
