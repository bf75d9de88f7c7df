/*
 * Reads historic activity instances of one activity type, either for a set of bills or for a set
 * of process instances. Both public lookups build an "in" filter on their key set and share
 * findActivities, which adds the type condition and queries through the historic activity manager
 * inside an engine command.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
			String activityType, String fields, String orderBy) {
		return findActivities(new QFilter("businessKey", "in", businessKeys), activityType, fields, orderBy);
	}

	@Override
	public List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds, String activityType,
			String fields, String orderBy) {
		return findActivities(new QFilter("processInstanceId", "in", processInstanceIds), activityType, fields, orderBy);
	}

	private List<HistoricActivityInstanceEntity> findActivities(QFilter filter, String activityType, String fields, String orderBy) {
		// Both filters go to the manager together, and fields and orderBy are passed through
		// unchanged.
		QFilter[] filters = { filter, new QFilter("activityType", "=", activityType) };
		return getCommandExecutor().execute(
				commandContext -> commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(filters, fields, orderBy));
	}
}
