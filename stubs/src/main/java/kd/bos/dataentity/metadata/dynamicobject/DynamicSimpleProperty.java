/* Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a
 * property of a DynamicObjectType with values of one Java type (Object for the columns of a plain
 * query); convert turns what the database or a caller gives into that type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private Object defaultValue;

    public DynamicSimpleProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** The schema keeps every property in its entity's table. */
    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public boolean isLocaleString() {
        return propertyType == LocaleString.class;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value of a property that was neither read nor set. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return propertyType == Boolean.class ? Boolean.FALSE : null;
    }

    public Object convert(Object raw) {
        Object v = plain(raw);
        if (v == null || propertyType.isInstance(v)) {
            return v instanceof java.sql.Timestamp ? new Date(((Date) v).getTime()) : v;
        }
        String s = v.toString().trim();
        if (propertyType == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : (s.isEmpty() ? 0L : Long.valueOf(s));
        } else if (propertyType == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : (s.isEmpty() ? 0 : Integer.valueOf(s));
        } else if (propertyType == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (propertyType == Boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (propertyType == String.class) {
            return v.toString();
        } else if (isLocaleString()) {
            return v instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) v) : new LocaleString(v.toString());
        }
        throw new IllegalArgumentException("property " + name + " cannot hold " + v.getClass().getName());
    }

    /** What reading the property gives for the value it holds: the value itself. */
    public Object resolve(Object value) {
        return value;
    }

    /** A JDBC value as a plain Java one: texts for CLOBs, Dates for H2's time-zoned timestamps. */
    public static Object plain(Object raw) {
        try {
            if (raw instanceof Clob) {
                Clob clob = (Clob) raw;
                return clob.getSubString(1, (int) clob.length());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return raw instanceof OffsetDateTime ? Date.from(((OffsetDateTime) raw).toInstant()) : raw;
    }
}
