package kd.bos.bec.engine.persistence.job;

/**
 * A business-event job waiting for its due date (entity evt_timerjob), for instance to be retried.
 */
public interface EvtTimerJobEntity extends AbstractEvtJobEntity {
}
