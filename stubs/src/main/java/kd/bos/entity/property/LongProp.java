/* Stand-in for the platform's kd.bos.entity.property.LongProp: a long field (schema type "long"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp(String name, String alias) {
        super(name, alias, Long.class);
    }
}
