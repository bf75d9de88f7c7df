package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A query on a storage's entity: the rows that pass the filters, holding the fields asked, in the
 * order asked. A page reads the first start + limit rows; the collector pages the merged rows.
 */
public class EntitySelector implements ISelector {

	private final String algoKey;
	private final String entityNumber;
	private final String selectFields;
	private final QFilter[] filters;
	private final String orderBy;
	private final int top;

	public EntitySelector(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
		this.algoKey = algoKey;
		this.entityNumber = entityNumber;
		this.selectFields = selectFields;
		this.filters = filters;
		this.orderBy = orderBy;
		this.top = top;
	}

	@Override
	public DataSet select() {
		// A top of -1 reads every matching row.
		return QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectFields, filters, orderBy, top);
	}

	@Override
	public int count() {
		// Loads the id of every matching row just to count them; order and top do not apply.
		return QueryServiceHelper.query(entityNumber, "id", filters).size();
	}
}
