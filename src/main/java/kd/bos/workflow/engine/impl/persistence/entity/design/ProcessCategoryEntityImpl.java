/*
 * Adds nothing to AbstractEntity; its fields are set through getDynamicObject by key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity {
}
