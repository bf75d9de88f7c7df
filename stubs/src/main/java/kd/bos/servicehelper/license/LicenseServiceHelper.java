/* Stands in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the licence
 * service, which always refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Whether the user is in the licence group: never. */
    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        // Both ids are ignored, so every user and group gets the same new default result; the
        // platform's licence service answers for the user and group asked about.
        return new LicenseCheckResult();
    }
}
