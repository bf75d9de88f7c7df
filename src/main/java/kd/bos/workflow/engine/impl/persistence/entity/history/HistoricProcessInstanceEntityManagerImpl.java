/*
 * Reads history process instances two ways. Entity lookups go through the base manager on the
 * entity number of the current separate storage, while the task-centre lists and counts come from
 * a new HistoricProcessInstanceCollector per call, which covers every storage. rows turns the
 * collector's DataSets into plain rows, and sum adds up its per-storage counts; a null DataSet
 * becomes an empty collection or zero.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector.HistoricProcessInstanceCollector;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class HistoricProcessInstanceEntityManagerImpl extends AbstractEntityManager<HistoricProcessInstanceEntity> implements HistoricProcessInstanceEntityManager {

	public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
		return HistoricProcessInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return EntityNumberConstant.getHiProcInstEntityNumber(SeparateStorageType.getCurrentKey());
	}

	@Override
	public List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businessKey) {
		// Ordering by createDate, then id, both descending, puts the latest instance first and
		// breaks ties between instances created at the same time.
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey), new QFilter("endTime", "is null", null) },
				getSelectFields(), "createDate desc, id desc");
	}

	@Override
	public List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long procInstId) {
		return findByQueryFilters(new QFilter[] { new QFilter("superProcessInstanceId", "=", procInstId) });
	}

	// -- task centre lists --
	@Override
	public DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit,
			String filterSql, List<Object> params, String orderBy) {
		return rows(new HistoricProcessInstanceCollector().getHiProinstanceByStartuserid(uid, billType, entityNumber, start, limit, filterSql,
				params, orderBy));
	}

	@Override
	public Long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		// The final flag false counts every flow type, while
		// getHiProinstanceUnionCountByStartuserid passes true for approval flows only; uid comes
		// after params in this call.
		return sum(new HistoricProcessInstanceCollector().innerGetUnionCount(billType, entityNumber, filterSql, params, uid, false));
	}

	@Override
	public Long getHiProinstanceUnionCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> params) {
		return sum(new HistoricProcessInstanceCollector().innerGetUnionCount(billType, entityNumber, filterSql, params, uid, true));
	}

	@Override
	public DynamicObjectCollection getApplyedProcess(EntityQueryParams query) {
		return rows(new HistoricProcessInstanceCollector().getHistoricProcessList(query));
	}

	@Override
	public Long getApplyedProcessCount(EntityQueryParams query) {
		// The collector gives an int, which is widened to long and boxed; unlike the other counts,
		// it is not summed from a DataSet.
		return (long) new HistoricProcessInstanceCollector().getHistoricProcessCount(query);
	}

	private static DynamicObjectCollection rows(DataSet ds) {
		// A null DataSet yields an empty collection instead of null, so the list methods never
		// return null.
		return ds == null ? new DynamicObjectCollection() : ORM.create().toPlainDynamicObjectCollection(ds, 0, -1);
	}

	/** The counts of the storages added up. */
	private static Long sum(DataSet counts) {
		long sum = 0;
		if (counts != null) {
			for (Row row : counts) {
				// Each row holds one storage's count; for example, rows of 3 and 5 give 8, and a
				// null DataSet gives 0.
				sum += row.getLong("count");
			}
		}
		return sum;
	}
}
