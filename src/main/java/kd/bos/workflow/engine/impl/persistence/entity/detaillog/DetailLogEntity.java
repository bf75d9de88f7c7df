package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One line of a process's detail log (entity wf_detaillog): what was done at an activity, by whom,
 * with what opinion.
 */
public interface DetailLogEntity extends Entity {
}
