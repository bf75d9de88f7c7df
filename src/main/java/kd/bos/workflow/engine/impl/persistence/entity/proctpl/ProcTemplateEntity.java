package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A process template (entity wf_proctemplate): the graph JSON a model is created from, with the
 * entity it was made for.
 */
public interface ProcTemplateEntity extends Entity {

	String getNumber();

	ILocaleString getName();

	String getProcessType();

	String getEntityId();

	String getEntityNumber();

	/**
	 * The graph JSON that a new model is created from, as stored text.
	 */
	String getData();
}
