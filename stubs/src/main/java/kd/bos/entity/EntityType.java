/* Stand-in for the platform's kd.bos.entity.EntityType: an entity's type, built from the schema
 * (see EntityMetadataCache). */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String table, String dbRouteKey, List<? extends IDataEntityProperty> properties) {
        super(name, table, dbRouteKey, properties);
    }

    /** The entity's properties by name, without regard to case. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
