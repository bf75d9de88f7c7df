/* Stands in for the platform's kd.bos.permission.nocode.model.RolePerm: the users and
 * organisations a no-code application role is assigned to. */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

public class RolePerm {
    private final List<Long> assignUserIds = new ArrayList<>();
    private final List<Long> assignOrgIds = new ArrayList<>();

    public List<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public List<Long> getAssignOrgIds() {
        return assignOrgIds;
    }
}
