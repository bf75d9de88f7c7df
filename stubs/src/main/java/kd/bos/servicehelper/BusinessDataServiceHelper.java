/* Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: new and loaded
 * DynamicObjects of an entity (see kd.bos.orm.EntityStore). A load holds the selected properties
 * and the primary key; the load by primary key, every property. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The object with that primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] found = load(new Object[] { pk }, type);
        return found.length == 0 ? null : found[0];
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /** At most top objects (all when top is negative). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type, null, new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "in", pks) }, null);
    }
}
