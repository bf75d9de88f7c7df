package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A SQL query on a storage's database; as a count, the sum of the numbers in its rows' first column.
 */
public class DefaultSqlSelector implements ISelector {

	private final String algoKey;
	private final DBRoute route;
	private final String sql;
	private final List<Object> params;

	public DefaultSqlSelector(String algoKey, DBRoute route, String sql, List<Object> params) {
		this.algoKey = algoKey;
		this.route = route;
		this.sql = sql;
		this.params = params;
	}

	@Override
	public DataSet select() {
		// The values must match the SQL's placeholders in number and order.
		return DB.queryDataSet(algoKey, route, sql, params.toArray());
	}

	@Override
	public int count() {
		int count = 0;
		// The data set is closed even when reading fails.
		try (DataSet ds = select()) {
			for (Row row : ds) {
				// The first column must be a non-null Number, else this throws; several rows, such
				// as one per group, are added up.
				count += ((Number) row.get(0)).intValue();
			}
		}
		return count;
	}
}
