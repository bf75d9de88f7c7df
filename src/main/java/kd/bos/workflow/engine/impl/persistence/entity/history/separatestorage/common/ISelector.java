package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;

/**
 * A query on one storage of the history data.
 */
public interface ISelector {

	/** The rows the query gives. */
	DataSet select();

	/** The number of rows the query counts. */
	int count();
}
