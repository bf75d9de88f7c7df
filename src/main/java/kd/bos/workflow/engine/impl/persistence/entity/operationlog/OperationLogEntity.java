package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A logged operation on the engine's data.
 */
public interface OperationLogEntity extends Entity {
}
