/* Stand-in for the platform's kd.bos.entity.MainEntityType: the type of an entity's header. Its
 * entries are the schema's entities named "<entity>.<entry>". */
package kd.bos.entity;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table, String dbRouteKey, List<? extends IDataEntityProperty> properties) {
        super(name, table, dbRouteKey, properties);
    }

    /** The fields of the entity and of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        // Only the header's own fields here; the platform's also holds the fields of every entry.
        return getFields();
    }

    /** The entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        entities.put(getName(), this);
        String prefix = getName().toLowerCase(Locale.ROOT) + ".";
        for (EntitySchema.Table t : EntitySchema.tables()) {
            if (t.entity != null && t.entity.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                entities.put(t.entity.substring(prefix.length()), EntityMetadataCache.getDataEntityType(t.entity));
            }
        }
        return entities;
    }

    /** The bill number property: the one named billno, or null when the entity has none. */
    public String getBillNo() {
        IDataEntityProperty p = getFields().get("billno");
        return p == null ? null : p.getName();
    }

    /** The id of the application the entity belongs to (its bos_entityobject row's bizappid), or null. */
    public String getAppId() {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", new QFilter[] { new QFilter("number", "=", getName()) });
        return entity == null ? null : String.valueOf(entity.getLong("bizappid"));
    }

    /** The name shown for the entity; the schema holds no display names, so it is the entity's number. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
