/* Stands in for the platform's kd.bos.metadata.dao.MetadataDao: entity metadata ids, read from
 * bos_entityobject (stubs/src/main/resources/schema/platform.json), and entity numbers by id. */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The id of the entity's metadata with that number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[] { new QFilter("number", "=", number) });
        return entity == null ? null : entity.getString("id");
    }

    /** The number of the entity with that metadata id, or null. */
    public static String getNumberById(String entityId) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "number", new QFilter[] { new QFilter("id", "=", entityId) });
        return entity == null ? null : entity.getString("number");
    }
}
