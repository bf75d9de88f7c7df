package kd.bos.workflow.engine;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * The engine's services on history.
 */
public interface HistoryService {

	/** The historic activities of that type of the bills with those business keys. */
	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys, String activityType,
			String fields, String orderBy);

	/** The historic activities of that type of those process instances. */
	List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds, String activityType,
			String fields, String orderBy);
}
