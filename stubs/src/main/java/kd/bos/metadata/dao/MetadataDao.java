/* Stands in for the platform's kd.bos.metadata.dao.MetadataDao: entity metadata ids, read from
 * bos_entityobject (stubs/src/main/resources/schema/platform.json). */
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
}
