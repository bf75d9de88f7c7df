/* Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: the values of one data
 * entity, typed by its DynamicObjectType; property names match without regard to case. A
 * property that was neither read nor set gives its type's default (0, false, null; an empty
 * LocaleString, which is then kept). */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Entry rows and multi-basedata rows are not modelled here, so no object has a parent. */
    public Object getParent() {
        return null;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicSimpleProperty p = property(name);
        if (!values.containsKey(p.getName()) && p.isLocaleString()) {
            values.put(p.getName(), new LocaleString());
        }
        Object v = values.containsKey(p.getName()) ? values.get(p.getName()) : p.getDefaultValue();
        Object resolved = p.resolve(v);
        if (resolved != v) {
            values.put(p.getName(), resolved);
        }
        return resolved;
    }

    public void set(String name, Object value) {
        DynamicSimpleProperty p = property(name);
        values.put(p.getName(), p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong(((DynamicObject) v).type.getPrimaryKey().getName());
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    /** Stand-in bookkeeping: read from or written to the database, so a save updates it. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Stand-in bookkeeping: whether the property was read or set (an update writes only these). */
    public boolean isPresent(String name) {
        return values.containsKey(property(name).getName());
    }

    private DynamicSimpleProperty property(String name) {
        DynamicSimpleProperty p = (DynamicSimpleProperty) type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }
}
