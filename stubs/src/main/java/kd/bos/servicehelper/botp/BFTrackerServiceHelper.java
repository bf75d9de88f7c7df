/* Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: the links between
 * bills that BOTP keeps, rows of entity botp_billtracker (stubs' schema/botp.json), one a linked
 * pair of rows: source main table, bill and row, target main table, bill and row. A bill's main
 * table is the botp_tabledefine row of its entity. */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    private static final String FIELDS = "sTableId,sBillId,sId,tTableId,tBillId,tId";

    private BFTrackerServiceHelper() {
    }

    /**
     * The targets of each bill that has any, followed to the end of the chain (or one step with
     * onlyDirect); a bill met again on its own path is not followed twice.
     */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
        Long tableId = mainTableId(entityNumber);
        Map<Long, BFRowLinkDownNode> nodes = new HashMap<>();
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode();
            linkDown(node, tableId, billId, onlyDirect, new HashSet<>());
            if (!node.getTNodes().isEmpty()) {
                nodes.put(billId, node);
            }
        }
        return nodes;
    }

    /** The sources of each bill that has any, as loadBillLinkDownNodes does the targets. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
        Long tableId = mainTableId(entityNumber);
        Map<Long, BFRowLinkUpNode> nodes = new HashMap<>();
        for (Long billId : billIds) {
            BFRowLinkUpNode node = new BFRowLinkUpNode();
            linkUp(node, tableId, billId, onlyDirect, new HashSet<>());
            if (!node.getSNodes().isEmpty()) {
                nodes.put(billId, node);
            }
        }
        return nodes;
    }

    private static void linkDown(BFRowLinkDownNode node, Long tableId, Long billId, boolean onlyDirect, Set<String> path) {
        path.add(tableId + "/" + billId);
        for (DynamicObject link : links("sTableId", tableId, "sBillId", billId)) {
            BFRowLinkDownNode child = new BFRowLinkDownNode();
            node.getTNodes().put(new BFRowId(link.getLong("tTableId"), link.getLong("tBillId"), link.getLong("tId")), child);
            if (!onlyDirect && !path.contains(link.getLong("tTableId") + "/" + link.getLong("tBillId"))) {
                linkDown(child, link.getLong("tTableId"), link.getLong("tBillId"), false, new HashSet<>(path));
            }
        }
    }

    private static void linkUp(BFRowLinkUpNode node, Long tableId, Long billId, boolean onlyDirect, Set<String> path) {
        path.add(tableId + "/" + billId);
        for (DynamicObject link : links("tTableId", tableId, "tBillId", billId)) {
            BFRowLinkUpNode parent = new BFRowLinkUpNode();
            node.getSNodes().put(new BFRowId(link.getLong("sTableId"), link.getLong("sBillId"), link.getLong("sId")), parent);
            if (!onlyDirect && !path.contains(link.getLong("sTableId") + "/" + link.getLong("sBillId"))) {
                linkUp(parent, link.getLong("sTableId"), link.getLong("sBillId"), false, new HashSet<>(path));
            }
        }
    }

    private static Iterable<DynamicObject> links(String tableField, Long tableId, String billField, Long billId) {
        return QueryServiceHelper.query("botp_billtracker", FIELDS,
                new QFilter[] { new QFilter(tableField, "=", tableId), new QFilter(billField, "=", billId) }, "id");
    }

    private static Long mainTableId(String entityNumber) {
        DynamicObject table = QueryServiceHelper.queryOne("botp_tabledefine", "id",
                new QFilter[] { new QFilter("entityNumber", "=", entityNumber) });
        return table == null ? null : table.getLong("id");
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
