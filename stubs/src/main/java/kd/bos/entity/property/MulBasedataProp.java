/* Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: a reference to several
 * objects of another entity. The schema has no type for it, so no entity here has one. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicSimpleProperty {

    public MulBasedataProp(String name, String alias) {
        super(name, alias, Object.class);
    }
}
