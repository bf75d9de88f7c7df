/* Stand-in for the platform's kd.bos.logorm.LogORM: log entities (such as evt_loges), stored like
 * other entities in the database of their route (see kd.bos.orm.EntityStore), in the thread's
 * transaction. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Inserts the log objects; gives their primary keys. */
    public Object[] insert(List<DynamicObject> logs) {
        Object[] pks = new Object[logs.size()];
        for (int i = 0; i < pks.length; i++) {
            EntityStore.save(logs.get(i));
            pks[i] = logs.get(i).getPkValue();
        }
        return pks;
    }

    /** Deletes the log objects of the entity that pass the filters (all of them when there are none); gives how many. */
    public int delete(String entityNumber, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityNumber), filters);
    }
}
