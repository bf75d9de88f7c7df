/* Stand-in for the platform's kd.bos.servicehelper.smc.ManageServiceHelper: the system management
 * console's view of the applications of bos_devportal_bizapp (schema/platform.json). */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    /** The ids of the applications that are switched off. */
    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[] { new QFilter("disabled", "=", Boolean.TRUE) })) {
            ids.add(app.getString("id"));
        }
        return ids;
    }
}
