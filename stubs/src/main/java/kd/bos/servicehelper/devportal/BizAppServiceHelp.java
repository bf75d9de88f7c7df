/* Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: the business apps,
 * rows of the bos_devportal_bizapp entity. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The app with that id, or null. */
    public static DynamicObject getBizAppByID(String appId) {
        return BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
    }
}
