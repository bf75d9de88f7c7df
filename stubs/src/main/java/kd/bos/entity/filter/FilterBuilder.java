/* Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: turns a FilterCondition on an
 * entity into a QFilter, its rows joined with and; a condition without rows gives null. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Each row's field must be one of the entity's; flag has no effect here. */
    public void buildFilter(boolean flag) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (entityType.getProperty(row.getFieldName()) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
