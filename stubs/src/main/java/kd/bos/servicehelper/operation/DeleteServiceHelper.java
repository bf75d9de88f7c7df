/* Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes an
 * entity's rows, with their "_L" rows, and gives the number deleted. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.deleteByIds(type, Arrays.asList(pks));
    }
}
