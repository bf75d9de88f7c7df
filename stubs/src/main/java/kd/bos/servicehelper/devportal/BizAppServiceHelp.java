/* Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: the applications
 * of the development portal, rows of entity bos_devportal_bizapp (schema/platform.json). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The number of the application with that id, or null. */
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                new QFilter[] { new QFilter("id", "=", appId) });
        return app == null ? null : app.getString("number");
    }

    /** The id of the application with that number, or null. */
    public static String getAppIdByAppNumber(String appNum) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] { new QFilter("number", "=", appNum) });
        return app == null ? null : app.getString("id");
    }
}
