/* Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of
 * DynamicObjects. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
