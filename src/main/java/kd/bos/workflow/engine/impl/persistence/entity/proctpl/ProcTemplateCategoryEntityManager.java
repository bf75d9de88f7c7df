/*
 * Entity manager type for template categories, with no methods of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateCategoryEntityManager extends EntityManager<ProcTemplateCategoryEntity> {
}
