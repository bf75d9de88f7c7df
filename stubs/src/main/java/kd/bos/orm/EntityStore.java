/* Part of the stand-in for the platform's ORM (kd.bos.orm and the query, load, save and delete
 * service helpers): reads and writes the DynamicObjects of an entity in its table through
 * kd.bos.db.DB, so the statements join the thread's transaction. Select fields are property names,
 * each optionally followed by an alias ("taskid taskId"), or a quoted literal with an alias
 * ("'' name"); none (null) selects every property. Queries read a localestring property in the
 * current language from the table's "_L" table; loads read it in every language. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private EntityStore() {
    }

    /** A selected column: its SQL, its label, and the property it reads (null for a literal). */
    private static final class Column {
        final String sql;
        final String label;
        final DynamicSimpleProperty property;

        Column(String sql, String label, DynamicSimpleProperty property) {
            this.sql = sql;
            this.label = label;
            this.property = property;
        }
    }

    public static DataSet queryDataSet(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Column> columns = new ArrayList<>();
        if (selectFields == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                columns.add(new Column(column(type, p.getName()), p.getName(), (DynamicSimpleProperty) p));
            }
        }
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String label = words[words.length - 1];
            if (words[0].startsWith("'")) {
                columns.add(new Column(words[0], label, null));
            } else if (!words[0].isEmpty()) {
                columns.add(new Column(column(type, words[0]), label, property(type, words[0])));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        String[] labels = new String[columns.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = columns.get(i).label;
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).sql).append(" AS \"").append(labels[i]).append('"');
        }
        fromWhereOrder(type, filters, orderBy, sql, params);
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.query(route(type), sql.toString(), params.toArray(), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[labels.length];
                for (int i = 0; i < row.length; i++) {
                    DynamicSimpleProperty p = columns.get(i).property;
                    Object raw = rs.getObject(i + 1);
                    row[i] = p == null || p.isLocaleString() ? DynamicSimpleProperty.plain(raw) : p.convert(raw);
                }
                rows.add(row);
            }
            return new ListDataSet(labels, rows);
        });
    }

    /** The objects that pass the filters, of the full type, holding the selected properties and the primary key. */
    public static DynamicObject[] load(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBy) {
        return load(type, selectFields, filters, orderBy, -1);
    }

    /** As load, at most top of them (all when top is negative). */
    public static DynamicObject[] load(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        Set<DynamicSimpleProperty> selected = new LinkedHashSet<>();
        selected.add((DynamicSimpleProperty) type.getPrimaryKey());
        for (IDataEntityProperty p : type.getProperties()) {
            if (selectFields == null) {
                selected.add((DynamicSimpleProperty) p);
            }
        }
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                selected.add(property(type, item.trim()));
            }
        }
        List<DynamicSimpleProperty> columns = new ArrayList<>();
        List<DynamicSimpleProperty> locales = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (DynamicSimpleProperty p : selected) {
            if (p.isLocaleString()) {
                locales.add(p);
            } else {
                sql.append(columns.isEmpty() ? "" : ", ").append("t.").append(p.getAlias());
                columns.add(p);
            }
        }
        List<Object> params = new ArrayList<>();
        fromWhereOrder(type, filters, orderBy, sql, params);
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<DynamicObject> objects = DB.query(route(type), sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (int i = 0; i < columns.size(); i++) {
                    o.set(columns.get(i).getName(), rs.getObject(i + 1));
                }
                o.setFromDatabase(true);
                list.add(o);
            }
            return list;
        });
        if (!locales.isEmpty() && !objects.isEmpty()) {
            readLocales(type, locales, objects);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static void readLocales(DynamicObjectType type, List<DynamicSimpleProperty> locales, List<DynamicObject> objects) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : objects) {
            byId.put(((Number) o.getPkValue()).longValue(), o);
            for (DynamicSimpleProperty p : locales) {
                o.get(p.getName());
            }
        }
        StringBuilder sql = new StringBuilder("SELECT FID, FLOCALEID");
        for (DynamicSimpleProperty p : locales) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append("_L WHERE FID IN (").append(marks(byId.size())).append(')');
        DB.query(route(type), sql.toString(), byId.keySet().toArray(), rs -> {
            while (rs.next()) {
                DynamicObject o = byId.get(rs.getLong(1));
                for (int i = 0; i < locales.size(); i++) {
                    String text = rs.getString(i + 3);
                    if (text != null) {
                        o.getLocaleString(locales.get(i).getName()).setItem(rs.getString(2), text);
                    }
                }
            }
            return null;
        });
    }

    /** Inserts a new object, giving it an id when it has none, or updates one read from the database. */
    public static void save(DynamicObject o) {
        if (o.isFromDatabase()) {
            update(o);
            return;
        }
        DynamicObjectType type = o.getDataEntityType();
        Object id = o.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            o.set(type.getPrimaryKey().getName(), ORM.create().genLongId(type));
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicSimpleProperty) p).isLocaleString()) {
                names.add(p.getAlias());
                values.add(stored(o.get(p.getName())));
            }
        }
        DB.update(route(type), "INSERT INTO " + type.getAlias() + " (" + String.join(", ", names) + ") VALUES ("
                + marks(names.size()) + ")", values.toArray());
        writeLocales(o, false);
        o.setFromDatabase(true);
    }

    /** Writes the properties that were read or set. */
    public static void update(DynamicObject o) {
        DynamicObjectType type = o.getDataEntityType();
        String pk = type.getPrimaryKey().getName();
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!p.getName().equals(pk) && !((DynamicSimpleProperty) p).isLocaleString() && o.isPresent(p.getName())) {
                sets.add(p.getAlias() + " = ?");
                values.add(stored(o.get(p.getName())));
            }
        }
        if (!sets.isEmpty()) {
            values.add(o.getPkValue());
            DB.update(route(type), "UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", values.toArray());
        }
        writeLocales(o, true);
    }

    /** The column value of a property value: a referenced object is stored as its primary key. */
    private static Object stored(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * One "_L" row per language of the object's present localestring properties, and their
     * current-language texts in the table.
     */
    private static void writeLocales(DynamicObject o, boolean update) {
        DynamicObjectType type = o.getDataEntityType();
        List<DynamicSimpleProperty> locales = new ArrayList<>();
        Set<String> langs = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicSimpleProperty) p).isLocaleString() && o.isPresent(p.getName())) {
                locales.add((DynamicSimpleProperty) p);
                langs.addAll(o.getLocaleString(p.getName()).keySet());
            }
        }
        if (!locales.isEmpty()) {
            // the table keeps each text in the current language as well
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (DynamicSimpleProperty p : locales) {
                names.add(p.getAlias());
                values.add(o.getLocaleString(p.getName()).getLocaleValue());
            }
            values.add(o.getPkValue());
            DB.update(route(type), "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", names) + " = ? WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", values.toArray());
        }
        for (String lang : langs) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (DynamicSimpleProperty p : locales) {
                names.add(p.getAlias());
                values.add(o.getLocaleString(p.getName()).get(lang));
            }
            values.add(o.getPkValue());
            values.add(lang);
            if (update && DB.update(route(type), "UPDATE " + type.getAlias() + "_L SET " + String.join(" = ?, ", names)
                    + " = ? WHERE FID = ? AND FLOCALEID = ?", values.toArray()) > 0) {
                continue;
            }
            values.add(0, String.valueOf(ORM.create().genLongId(type)));
            DB.update(route(type), "INSERT INTO " + type.getAlias() + "_L (FPKID, " + String.join(", ", names)
                    + ", FID, FLOCALEID) VALUES (" + marks(names.size() + 3) + ")", values.toArray());
        }
    }

    /** Deletes the objects that pass the filters, with their "_L" rows; gives the number deleted. */
    public static int delete(DynamicObjectType type, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = queryDataSet(type, type.getPrimaryKey().getName(), filters, null, -1)) {
            ds.forEach(row -> ids.add(row.get(0)));
        }
        return deleteByIds(type, ids);
    }

    public static int deleteByIds(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        if (type.getProperties().stream().anyMatch(p -> ((DynamicSimpleProperty) p).isLocaleString())) {
            DB.update(route(type), "DELETE FROM " + type.getAlias() + "_L WHERE FID IN (" + marks(ids.size()) + ")", ids.toArray());
        }
        return DB.update(route(type), "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias()
                + " IN (" + marks(ids.size()) + ")", ids.toArray());
    }

    private static void fromWhereOrder(DynamicObjectType type, QFilter[] filters, String orderBy, StringBuilder sql, List<Object> params) {
        sql.append(" FROM ").append(type.getAlias()).append(" t");
        if (type.getProperties().stream().anyMatch(p -> ((DynamicSimpleProperty) p).isLocaleString())) {
            sql.append(" LEFT JOIN ").append(type.getAlias()).append("_L l ON l.FID = t.").append(type.getPrimaryKey().getAlias())
                    .append(" AND l.FLOCALEID = ?");
            params.add(Lang.get().name());
        }
        String and = " WHERE ";
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sql.append(and).append('(').append(condition(type, f, params)).append(')');
                and = " AND ";
            }
        }
        String by = " ORDER BY ";
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                sql.append(by).append(column(type, words[0])).append(desc ? " DESC" : " ASC");
                by = ", ";
            }
        }
    }

    private static String condition(DynamicObjectType type, QFilter f, List<Object> params) {
        String column = column(type, f.getProperty());
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object value = f.getValue();
        String s;
        if ("is null".equals(cp) || value == null && "=".equals(cp)) {
            s = column + " IS NULL";
        } else if ("is not null".equals(cp) || value == null && ("<>".equals(cp) || "!=".equals(cp))) {
            s = column + " IS NOT NULL";
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            List<?> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            params.addAll(values);
            s = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1")
                    : column + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks(values.size()) + ")";
        } else if (Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like").contains(cp)) {
            params.add(value);
            s = column + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT)) + " ?";
        } else {
            throw new IllegalArgumentException("unsupported compare type: " + f.getCP());
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            s = "(" + s + ") " + nest.getOp() + " (" + condition(type, nest.getFilter(), params) + ")";
        }
        return s;
    }

    private static DynamicSimpleProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return (DynamicSimpleProperty) p;
    }

    private static String column(DynamicObjectType type, String name) {
        DynamicSimpleProperty p = property(type, name);
        return (p.isLocaleString() ? "l." : "t.") + p.getAlias();
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static DBRoute route(DynamicObjectType type) {
        return DBRoute.of(type.getDBRouteKey());
    }
}
