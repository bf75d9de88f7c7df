package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Manager of the user activity records (entity wf_hiuseractinst).
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

	/** The process instance's user activity records that have not ended. */
	List<HiUserActInstEntity> findCurrentUserActInsts(Long procInstId);
}
