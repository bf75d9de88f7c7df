package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A category of process templates (entity wf_proctplcategory), under its parent category.
 */
public interface ProcTemplateCategoryEntity extends Entity {
}
