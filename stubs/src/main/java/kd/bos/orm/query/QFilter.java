/* Stand-in for the platform's kd.bos.orm.query.QFilter: a condition "property compareType value"
 * on an entity's properties, joined to further filters by and/or. The joins apply in the order
 * they were made: a.and(b).or(c) means (a AND b) OR c. Compare types: =, <>, !=, >, >=, <, <=,
 * like, not like, in, not in (a collection or an array), is null, is not null. The SQL is built
 * by kd.bos.orm.EntityStore. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The filters joined to this one; with recursive, each followed by the ones joined to it. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.filter.getNests(true));
            }
        }
        return all;
    }

    /**
     * Splits this filter into filters whose AND is this one: the part up to the last OR join
     * (this condition with its joins up to there), then each filter joined by AND after it,
     * split in turn.
     */
    public QFilter[] recombine() {
        int lastOr = -1;
        for (int i = 0; i < nests.size(); i++) {
            if ("OR".equals(nests.get(i).op)) {
                lastOr = i;
            }
        }
        List<QFilter> parts = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        head.nests.addAll(nests.subList(0, lastOr + 1));
        parts.add(head);
        for (QFilterNest nest : nests.subList(lastOr + 1, nests.size())) {
            parts.addAll(Arrays.asList(nest.filter.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    @Override
    public String toString() {
        String s = property + " " + cp + (cp.trim().toLowerCase().endsWith("null") ? "" : " " + text(value));
        for (QFilterNest nest : nests) {
            s = "(" + s + ") " + nest.op + " (" + nest.filter + ")";
        }
        return s;
    }

    private static String text(Object v) {
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(text(item));
            }
            return "(" + String.join(", ", items) + ")";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }

    /** A filter joined to another by AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
