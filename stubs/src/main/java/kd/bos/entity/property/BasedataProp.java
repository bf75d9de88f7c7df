/* Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to another entity
 * (schema type "basedata"), kept as the referenced object's long id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicSimpleProperty {

    public BasedataProp(String name, String alias) {
        super(name, alias, Long.class);
    }

    /** The referenced entity's id property. */
    public DynamicSimpleProperty getRefIdProp() {
        return new LongProp("id", "FID");
    }
}
