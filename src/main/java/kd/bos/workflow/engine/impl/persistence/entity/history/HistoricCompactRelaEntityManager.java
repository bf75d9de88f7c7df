/*
 * Manager for the bill links of packed process instances, with removal of an instance's links.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricCompactRelaEntityManager extends EntityManager<HistoricCompactRelaEntity> {

	void deleteByProcInstId(Long procInstId);
}
