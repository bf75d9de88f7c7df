/*
 * Concrete timer job entity, adding nothing to AbstractJobEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

public class TimerJobEntityImpl extends AbstractJobEntityImpl implements TimerJobEntity {
}
