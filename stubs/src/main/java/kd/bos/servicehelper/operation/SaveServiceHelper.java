/* Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: a save inserts a
 * new object (giving it an id when it has none) and updates one read from the database; an update
 * writes the properties that were read or set (see kd.bos.orm.EntityStore). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            EntityStore.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            EntityStore.update(o);
        }
    }
}
