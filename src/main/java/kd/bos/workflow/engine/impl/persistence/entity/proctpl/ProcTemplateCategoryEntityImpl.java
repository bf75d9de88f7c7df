/*
 * Concrete template category entity with no accessors beyond those of AbstractEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateCategoryEntityImpl extends AbstractEntity implements ProcTemplateCategoryEntity {
}
