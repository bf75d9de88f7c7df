/* Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity metadata read from the
 * engine's schema (see EntitySchema). */
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** Called by the database stand-in when it opens a database. */
    public static void createTables(Statement st, String url) throws SQLException {
        EntitySchema.createTables(st, url);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), k -> build(entityNumber));
    }

    private static MainEntityType build(String entityNumber) {
        for (EntitySchema.Table t : EntitySchema.tables()) {
            if (entityNumber.equalsIgnoreCase(t.entity)) {
                List<IDataEntityProperty> properties = new ArrayList<>();
                for (String[] f : t.fields) {
                    properties.add(property(f[0], f[1], f[2], f.length > 3 ? f[3] : null));
                }
                return new MainEntityType(t.entity, t.table, t.route, properties);
            }
        }
        throw new IllegalArgumentException("no entity " + entityNumber + " in the schema");
    }

    private static IDataEntityProperty property(String name, String column, String type, String extra) {
        switch (type) {
            case "long":
                return new LongProp(name, column);
            case "basedata":
                return new BasedataProp(name, column, extra);
            case "int":
                return new DynamicSimpleProperty(name, column, Integer.class);
            case "decimal":
                return new DynamicSimpleProperty(name, column, BigDecimal.class);
            case "date":
                return new DynamicSimpleProperty(name, column, Date.class);
            case "boolean":
                return new DynamicSimpleProperty(name, column, Boolean.class);
            case "localestring":
                return new DynamicSimpleProperty(name, column, LocaleString.class);
            default:
                DynamicSimpleProperty p = new DynamicSimpleProperty(name, column, String.class);
                p.setDefaultValue(extra);
                return p;
        }
    }
}
