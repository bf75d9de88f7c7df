/*
 * Reads a scheme's resourceId and writes its locale name, both directly on the underlying dynamic
 * object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

	@Override
	public Long getResourceId() {
		return dynamicObject.getLong("resourceId");
	}

	@Override
	public void setName(ILocaleString name) {
		// Only sets the value; nothing is saved here.
		dynamicObject.set("name", name);
	}
}
