package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Batched SQL on the workflow database (or the given route), in the current transaction.
 */
public class WfDBUtils {
	/**
	 * Matches "in (?)" in any case and with any spaces, for example "IN ( ? )". Only the first
	 * match is replaced.
	 */
	private static final Pattern IN_PLACEHOLDER = Pattern.compile("(?i)\\bin\\s*\\(\\s*\\?\\s*\\)");
	private static final int DEFAULT_BATCH_SIZE = 1000;

	private WfDBUtils() {
	}

	public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
		executeBatch(DBRoute.workflow, sql, params, batchSize);
	}

	/** Runs the statement once per parameter row, sending batchSize rows at a time. */
	public static void executeBatch(DBRoute route, String sql, List<Object[]> params, int batchSize) {
		// batchSize must be above zero: with 0 the loop never advances. Empty params send nothing.
		for (int from = 0; from < params.size(); from += batchSize) {
			DB.executeBatch(route, sql, params.subList(from, Math.min(params.size(), from + batchSize)));
		}
	}

	/**
	 * Runs a statement whose "in ( ? )" takes the values, batchSize of them (1000 when null) per
	 * statement. What the callers' flag selects is not visible from them; nothing here depends on it.
	 */
	public static void executeBatchDeleteByIn(String sql, List<Object> params, Integer batchSize, boolean flag) {
		int size = batchSize == null ? DEFAULT_BATCH_SIZE : batchSize;
		// 2500 values with size 1000 give three statements, with 1000, 1000 and 500 placeholders.
		for (int from = 0; from < params.size(); from += size) {
			List<Object> batch = params.subList(from, Math.min(params.size(), from + size));
			Matcher m = IN_PLACEHOLDER.matcher(sql);
			String batchSql = m.replaceFirst("in (" + String.join(",", Collections.nCopies(batch.size(), "?")) + ")");
			// The batch's values are the statement's only parameters, so the statement can take no
			// other "?".
			DB.update(DBRoute.workflow, batchSql, batch.toArray());
		}
	}

	/**
	 * Runs the query, which ends with "in ", once per group of values (each "(v1,v2,...)"), with
	 * the same parameters, and gives the rows of all the groups. The flag is as in
	 * executeBatchDeleteByIn.
	 */
	public static DataSet batchQueryByInWithParams(String sql, List<String> inGroups, String algoKey, Object[] params,
			boolean flag) {
		// Starts as an empty set with no fields, which the first group's rows replace. With no
		// groups, that empty set is returned.
		DataSet result = new ListDataSet(new String[0], new ArrayList<>());
		for (String group : inGroups) {
			// The group is appended to the SQL as text. The same params are bound for every group.
			DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + group, params);
			result = result.getFieldNames().length == 0 ? ds : result.union(ds);
		}
		return result;
	}
}
