/* Stand-in for the platform's kd.bos.entity.property.BigIntProp: a big-integer field. The schema
 * has no type for it, so no entity here has one. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BigIntProp extends DynamicSimpleProperty {

    public BigIntProp(String name, String alias) {
        super(name, alias, Long.class);
    }
}
