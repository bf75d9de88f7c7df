/*
 * Dead-letter job whose fields and accessors are all inherited from the shared job base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

public class DeadLetterJobEntityImpl extends AbstractJobEntityImpl implements DeadLetterJobEntity {
}
