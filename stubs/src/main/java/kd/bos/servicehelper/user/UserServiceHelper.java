/* Stands in for the platform's kd.bos.servicehelper.user.UserServiceHelper: users' information,
 * read from bos_user through the ORM stand-in. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** One map per user found: "id" (Long) and "name" (the current language's text). */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> ids) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name", new QFilter[] { new QFilter("id", "in", ids) })) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", user.getLong("id"));
            info.put("name", user.getLocaleString("name").getLocaleValue());
            users.add(info);
        }
        return users;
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
