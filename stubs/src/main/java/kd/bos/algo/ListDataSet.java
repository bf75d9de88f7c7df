/* Part of the stand-in for the platform's kd.bos.algo: a DataSet over rows held in memory. */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ListDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int position;

    public ListDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] fields = new String[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = md.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = value(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return new ListDataSet(fields, rows);
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof java.time.OffsetDateTime) {
            return java.util.Date.from(((java.time.OffsetDateTime) v).toInstant());
        }
        return v;
    }

    int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
    }

    @Override
    public String[] getFieldNames() {
        return fields.clone();
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(position++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[indexOf(field)];
            }

            @Override
            public Object get(int index) {
                return values[index];
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(fields, new ArrayList<>(rows.subList(position, rows.size())));
    }

    /** The other set's rows follow this one's, matched to this set's fields by name. */
    @Override
    public DataSet union(DataSet other) {
        ListDataSet that = (ListDataSet) other;
        List<Object[]> all = new ArrayList<>(rows.subList(position, rows.size()));
        for (Object[] row : that.rows.subList(that.position, that.rows.size())) {
            Object[] mapped = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                mapped[i] = row[that.indexOf(fields[i])];
            }
            all.add(mapped);
        }
        return new ListDataSet(fields, all);
    }

    /** Each item is a field name, optionally followed by "asc" or "desc". */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> order = null;
        for (String item : orderFields) {
            String[] parts = item.trim().split("\\s+");
            int index = indexOf(parts[0]);
            Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[index],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT))) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> sorted = new ArrayList<>(rows.subList(position, rows.size()));
        if (order != null) {
            sorted.sort(order);
        }
        return new ListDataSet(fields, sorted);
    }

    @Override
    public DataSet limit(int start, int limit) {
        List<Object[]> rest = rows.subList(position, rows.size());
        int from = Math.min(start, rest.size());
        int to = Math.min(rest.size(), from + limit);
        return new ListDataSet(fields, new ArrayList<>(rest.subList(from, to)));
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
