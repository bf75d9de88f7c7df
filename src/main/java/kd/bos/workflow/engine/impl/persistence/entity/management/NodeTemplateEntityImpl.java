/*
 * Maps a node template onto its dynamic object, reading its identifying and definition properties
 * and writing only its enable flag and locale name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class NodeTemplateEntityImpl extends AbstractEntity implements NodeTemplateEntity {

	@Override
	public String getNumber() {
		return dynamicObject.getString("number");
	}

	@Override
	public ILocaleString getName() {
		// name is read as a locale string, unlike the plain-string getters.
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public String getStencilType() {
		return dynamicObject.getString("stencilType");
	}

	@Override
	public String getDevelopmentType() {
		return dynamicObject.getString("developmentType");
	}

	@Override
	public String getPropsDefinition() {
		return dynamicObject.getString("propsDefinition");
	}

	@Override
	public void setEnable(String enable) {
		dynamicObject.set("enable", enable);
	}

	@Override
	public void setILocaleStringName(ILocaleString name) {
		// Writes the same name property that getName reads.
		dynamicObject.set("name", name);
	}
}
