package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A category of process models (entity wf_processcategory): an app's models of one process type.
 */
public interface ProcessCategoryEntity extends Entity {
}
