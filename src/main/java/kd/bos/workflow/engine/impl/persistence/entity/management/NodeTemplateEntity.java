package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node template (entity wf_nodetemplate): attributes and plug-ins that extend the nodes of its
 * stencil type; enable is "1" or "0".
 */
public interface NodeTemplateEntity extends Entity {

	String getNumber();

	ILocaleString getName();

	String getStencilType();

	String getDevelopmentType();

	String getPropsDefinition();

	/**
	 * Takes "1" to enable the template or "0" to disable it, as text rather than a boolean.
	 */
	void setEnable(String enable);

	void setILocaleStringName(ILocaleString name);
}
