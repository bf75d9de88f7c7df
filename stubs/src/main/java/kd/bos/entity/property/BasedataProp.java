/* Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to another entity
 * (schema type "basedata"), kept as the referenced object's long id. When the schema names the
 * referenced entity, reading the property gives that entity's object (null for id 0). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicSimpleProperty {
    private final String refEntity;

    public BasedataProp(String name, String alias) {
        this(name, alias, null);
    }

    public BasedataProp(String name, String alias, String refEntity) {
        super(name, alias, Long.class);
        this.refEntity = refEntity;
    }

    /** The referenced entity's id property. */
    public DynamicSimpleProperty getRefIdProp() {
        return new LongProp("id", "FID");
    }

    @Override
    public Object convert(Object raw) {
        return raw instanceof DynamicObject ? raw : super.convert(raw);
    }

    @Override
    public Object resolve(Object value) {
        if (refEntity == null || !(value instanceof Number)) {
            return value;
        }
        long id = ((Number) value).longValue();
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, refEntity);
    }
}
