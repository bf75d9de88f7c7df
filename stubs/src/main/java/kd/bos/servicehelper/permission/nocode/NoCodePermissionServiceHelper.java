/* Stands in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper:
 * no-code application roles, read from their stored assignments (nocode_roleassign: a row gives a
 * role a user or an organisation). */
package kd.bos.servicehelper.permission.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.QueryServiceHelper;

public class NoCodePermissionServiceHelper {

    private NoCodePermissionServiceHelper() {
    }

    /** The role's assigned users and organisations; null for a role assigned to no one. */
    public static RolePerm getRolePerm(String roleId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("nocode_roleassign", "userid,orgid",
                new QFilter[] { new QFilter("roleid", "=", roleId) });
        if (rows.isEmpty()) {
            return null;
        }
        RolePerm role = new RolePerm();
        for (DynamicObject row : rows) {
            if (row.getLong("userid") != 0L) {
                role.getAssignUserIds().add(row.getLong("userid"));
            }
            if (row.getLong("orgid") != 0L) {
                role.getAssignOrgIds().add(row.getLong("orgid"));
            }
        }
        return role;
    }
}
