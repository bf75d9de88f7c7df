/* Stand-in for the platform's kd.bos.servicehelper.filter.FilterServiceHelper: the filter schemes
 * users save (rows of bas_filterscheme), and a scheme as a QFilter through FilterBuilder. */
package kd.bos.servicehelper.filter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntitySchema;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterServiceHelper {

    private FilterServiceHelper() {
    }

    /** The saved scheme, or null. */
    public static FilterScheme getFilterSchemeById(String id) {
        DynamicObject row = QueryServiceHelper.queryOne("bas_filterscheme", "formId, filterCondition",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(id)) });
        return row == null ? null : new FilterScheme(row.getString("formId"), row.getString("filterCondition"));
    }

    /**
     * The scheme's condition as a QFilter on the form's fields (null when it has no row); values
     * are typed by the form's entity when it has one. The variables are not used by the stand-in.
     */
    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Map<String, Object> variables) {
        boolean isEntity = EntitySchema.tables().stream().anyMatch(t -> formId.equalsIgnoreCase(t.entity));
        FilterBuilder builder = new FilterBuilder(isEntity ? EntityMetadataCache.getDataEntityType(formId) : null,
                SerializationUtils.fromJsonString(scheme.getFilterCondition(), FilterCondition.class));
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
