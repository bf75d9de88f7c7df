/* Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: the table
 * definitions of BOTP, rows of entity botp_tabledefine (stubs' schema/botp.json). */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    /** The table with that id, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "entityNumber",
                new QFilter[] { new QFilter("id", "=", tableId) });
        return row == null ? null : new TableDefine(row.getString("entityNumber"));
    }
}
