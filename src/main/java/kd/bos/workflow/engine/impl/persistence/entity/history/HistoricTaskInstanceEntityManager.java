package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricTaskInstanceEntityManager extends EntityManager<HistoricTaskInstanceEntity> {

	/** At most size history tasks of the bill entity created before the date, in the given order. */
	List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date before, String orderBy, int size);
}
