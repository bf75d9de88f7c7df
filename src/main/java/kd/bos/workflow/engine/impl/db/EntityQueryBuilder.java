package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects the filters (all of which must hold) and the order of an entity manager's find.
 */
public class EntityQueryBuilder<T> {
	private final List<QFilter> filters = new ArrayList<>();
	private String orderBy;

	public EntityQueryBuilder<T> addFilter(String property, Object value) {
		// The two-argument form compares with "=".
		return addFilter(property, "=", value);
	}

	public EntityQueryBuilder<T> addFilter(String property, String compareType, Object value) {
		filters.add(new QFilter(property, compareType, value));
		return this;
	}

	/** For example "step desc" or "createdate, id desc". */
	public EntityQueryBuilder<T> orderBy(String orderBy) {
		// A later call replaces the earlier order.
		this.orderBy = orderBy;
		return this;
	}

	public QFilter[] getFilters() {
		// A new array on each call.
		return filters.toArray(new QFilter[0]);
	}

	public String getOrderBy() {
		return orderBy;
	}
}
