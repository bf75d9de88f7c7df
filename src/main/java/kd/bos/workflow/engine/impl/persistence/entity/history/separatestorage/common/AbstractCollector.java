package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * Gathers a history entity's rows from every storage that holds them: the main one (key "") and
 * each separate storage whose table exists, and merges them.
 */
public abstract class AbstractCollector {

	/** The entity of the main storage; a separate storage's entity and table carry its key as a suffix. */
	protected abstract String getOriginalEntityNumber();

	/**
	 * The main storage comes first (key ""), then each type whose table, the main table's alias
	 * plus "_" and its key, exists on the main entity's route.
	 */
	protected List<String> getSeparateStorageKeys() {
		List<String> keys = new ArrayList<>();
		keys.add("");
		MainEntityType original = EntityMetadataCache.getDataEntityType(getOriginalEntityNumber());
		for (SeparateStorageType type : SeparateStorageType.values()) {
			if (DB.exitsTable(DBRoute.of(original.getDBRouteKey()), original.getAlias() + "_" + type.getKey())) {
				keys.add(type.getKey());
			}
		}
		return keys;
	}

	/** The rows of every selector, one after the other; null when there is no selector. */
	protected DataSet serialCollect(List<ISelector> selectors) {
		DataSet result = null;
		for (ISelector selector : selectors) {
			DataSet rows = selector.select();
			// Rows are united in selector order; an empty list gives null, so callers must check.
			result = result == null ? rows : result.union(rows);
		}
		return result;
	}

	protected int serialCollectDataCount(List<ISelector> selectors) {
		int count = 0;
		for (ISelector selector : selectors) {
			// Counts are summed per storage; a row in two storages counts twice.
			count += selector.count();
		}
		return count;
	}

	/**
	 * The SQL order ("a.fcreatedate desc, a.fbillno") as the merged rows' field names
	 * ("createdate desc, billno"): the table alias and the column's "f" dropped, as the list's
	 * SQL names its fields (every list, whatever its query type, names them so).
	 */
	protected String getAliasOrderByStr(String orderBy, String queryType) {
		List<String> items = new ArrayList<>();
		for (String item : orderBy.split(",")) {
			// Splits at the first ".f", case ignored, e.g. "a.fbillno" becomes "billno"; an item
			// without one, such as "time desc", stays as it is.
			String[] names = item.trim().split("(?i)\\.f", 2);
			items.add(names[names.length - 1].trim());
		}
		return String.join(",", items);
	}

	/** Reads the first start + limit rows of a page (all when limit is negative). */
	protected EntitySelector createEntitySelector(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
			String orderBy, int start, int limit, String separateStorageKey) {
		// A negative limit becomes -1, no row limit; otherwise start 20 and limit 10 read 30 rows.
		return new EntitySelector(algoKey, entityNumber, selectFields, filters, orderBy, limit < 0 ? -1 : start + limit);
	}

	/** Counts the rows that pass the filters. */
	protected EntitySelector createEntitySelector(String algoKey, String entityNumber, QFilter[] filters, String separateStorageKey) {
		// A count needs no fields, order or row limit.
		return new EntitySelector(algoKey, entityNumber, null, filters, null, -1);
	}

	protected DefaultSqlSelector createDefaultSelector(String algoKey, String sql, List<Object> params, String separateStorageKey) {
		// An empty key means the main entity; otherwise the key is added as "_" plus key.
		String entityNumber = getOriginalEntityNumber() + (WfUtils.isEmpty(separateStorageKey) ? "" : "_" + separateStorageKey);
		return new DefaultSqlSelector(algoKey, DBRoute.of(EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey()), sql, params);
	}
}
