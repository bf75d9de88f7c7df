/* Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: users, the bos_user rows
 * of the database. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Whether each of the users is enabled ("1"); users with no row are left out. */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> enabled = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return enabled;
        }
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,enable", new QFilter[] { new QFilter("id", "in", userIds) })) {
            enabled.put(user.getLong("id"), "1".equals(user.getString("enable")));
        }
        return enabled;
    }
}
