/* Stand-in for the platform's kd.bos.orm.ORM: long ids, unique in the process and rising, and
 * plain DynamicObjects made from a DataSet. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 12);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return NEXT_ID.incrementAndGet();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(type);
        }
        return ids;
    }

    /** The rows of the DataSet after the first start ones, at most limit of them (all when limit < 0). */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        String[] fields = ds.getFieldNames();
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String field : fields) {
            properties.add(new DynamicSimpleProperty(field, field, Object.class));
        }
        DynamicObjectType type = new DynamicObjectType("plain", null, null, properties);
        DynamicObjectCollection result = new DynamicObjectCollection();
        int index = 0;
        for (Row row : ds) {
            if (index++ < start) {
                continue;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i], row.get(i));
            }
            result.add(o);
        }
        return result;
    }
}
