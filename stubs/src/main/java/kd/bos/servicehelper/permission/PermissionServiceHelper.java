/* Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: the
 * permission items granted to users, per application scope, kept in the process. */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /** Grants (or, with granted false, withdraws) the item to the user. */
    public static void grant(long userId, String scope, String permItem, boolean granted) {
        String key = userId + "/" + scope + "/" + permItem;
        if (granted) {
            GRANTS.add(key);
        } else {
            GRANTS.remove(key);
        }
    }

    public static boolean checkPermission(long userId, String scope, String permItem) {
        return GRANTS.contains(userId + "/" + scope + "/" + permItem);
    }
}
