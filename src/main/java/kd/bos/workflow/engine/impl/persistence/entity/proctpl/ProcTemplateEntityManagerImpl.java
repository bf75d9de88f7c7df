/*
 * Binds templates to entity wf_proctemplate and counts matching rows by collecting one field of
 * each row into an in-memory collection.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateEntityManagerImpl extends AbstractEntityManager<ProcTemplateEntity> implements ProcTemplateEntityManager {

	public ProcTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcTemplateEntity> getManagedEntityClass() {
		return ProcTemplateEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_proctemplate";
	}

	@Override
	public long countByFilter(String field, QFilter[] filters, boolean distinct) {
		// A HashSet drops repeated values for a distinct count, while an ArrayList keeps them; for
		// values A, A, B the result is 2 or 3.
		Collection<Object> values = distinct ? new HashSet<>() : new ArrayList<>();
		// try-with-resources closes the DataSet even if iteration throws.
		try (DataSet rows = QueryServiceHelper.queryDataSet(null, getEntityName(), field, filters, null)) {
			for (Row row : rows) {
				// Only the first column of each row is collected.
				values.add(row.get(0));
			}
		}
		return values.size();
	}
}
