/* Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: a FilterCondition as one QFilter.
 * A value of a field the entity has is converted to the field's type; the others (and all of them
 * when there is no entity) stay as the condition holds them. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** The flag is not used by the stand-in. */
    public void buildFilter(boolean flag) {
        filter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            List<Object> values = new ArrayList<>();
            DynamicSimpleProperty p = entityType == null ? null : (DynamicSimpleProperty) entityType.getProperty(row.getFieldName());
            for (Object v : row.getValue()) {
                values.add(p == null ? v : p.convert(v));
            }
            Object value = cp.endsWith("in") ? values : cp.endsWith("null") || values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
            if (filter == null) {
                filter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(f);
            } else {
                filter.and(f);
            }
        }
    }

    /** Null when the condition has no row. */
    public QFilter getQFilter() {
        return filter;
    }
}
