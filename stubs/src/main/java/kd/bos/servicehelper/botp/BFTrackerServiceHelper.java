/* Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: the links between
 * bills that BOTP keeps, rows of entity botp_billtracker (stubs' schema/botp.json), one a linked
 * pair of rows: source main table, bill and row, target main table, bill and row. A bill's main
 * table is the botp_tabledefine row of its entity. */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** Every bill upstream of the bills, to the start of their chains, by entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return follow(entityNumber, billIds, "t", "s");
    }

    /** Every bill downstream of the bills, to the end of their chains, by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return follow(entityNumber, billIds, "s", "t");
    }

    private static Map<String, HashSet<Long>> follow(String entityNumber, Long[] billIds, String from, String to) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        Map<Long, String> entities = new HashMap<>();
        for (DynamicObject table : QueryServiceHelper.query("botp_tabledefine", "id,entityNumber", null)) {
            entities.put(table.getLong("id"), table.getString("entityNumber"));
        }
        HashSet<String> seen = new HashSet<>();
        for (Long billId : billIds) {
            followBill(entities, tableOf(entities, entityNumber), billId, from, to, bills, seen);
        }
        return bills;
    }

    private static void followBill(Map<Long, String> entities, Long tableId, Long billId, String from, String to,
            Map<String, HashSet<Long>> bills, HashSet<String> seen) {
        if (!seen.add(tableId + "/" + billId)) {
            return;
        }
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", to + "TableId," + to + "BillId",
                new QFilter[] { new QFilter(from + "TableId", "=", tableId), new QFilter(from + "BillId", "=", billId) })) {
            Long linkedTable = link.getLong(to + "TableId");
            Long linkedBill = link.getLong(to + "BillId");
            bills.computeIfAbsent(entities.get(linkedTable), k -> new HashSet<>()).add(linkedBill);
            followBill(entities, linkedTable, linkedBill, from, to, bills, seen);
        }
    }

    private static Long tableOf(Map<Long, String> entities, String entityNumber) {
        return entities.entrySet().stream().filter(e -> entityNumber.equals(e.getValue())).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
}
