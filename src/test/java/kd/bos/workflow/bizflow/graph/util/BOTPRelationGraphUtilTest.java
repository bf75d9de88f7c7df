/*
 * Tests the building of BOTP relation trees around bill 2. Setup registers two BOTP table ids,
 * inserts orders, bills and tracker rows, and adds history activity 77 started on bill 2. draw()
 * renders the roots as text so each test compares one string. The tests cover the plain tree with
 * virtual padding, voucher nodes and custom-relation flags when the fourth argument is true, the
 * unchanged graph when no voucher service is registered, and cutting by the wf.botpGraph.maxLevel
 * property. clean() unregisters the service and clears the property.
 */
package kd.bos.workflow.bizflow.graph.util;

import static kd.bos.workflow.testing.TestRows.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.testing.EngineTestSupport;

/**
 * Orders 5 and 6 and bills 2 and 3 linked by BOTP: order 5 -> order 1 -> bill 2 -> bill 3, and
 * order 6 -> bill 2 (order 1 reaches bill 2 from two rows). The graph is drawn for bill 2.
 */
class BOTPRelationGraphUtilTest {
	/**
	 * Tracker rows refer to entities through these botp_tabledefine ids.
	 */
	private static final long ORDERS = 100L;
	private static final long BILLS = 200L;

	/** The voucher service of the finance cloud: bill 3 has voucher 9. */
	public static class VoucherService {
		/**
		 * The voucher test registers this class under fi/ai/DapQueryDataService. It reports
		 * wf_testbill as a bill that can have vouchers.
		 */
		public Set<String> getCanBuildVoucherBillNames() {
			return Collections.singleton("wf_testbill");
		}

		/**
		 * Only a request that includes bill 3 gets an entry, mapping bill 3 to voucher 9.
		 */
		public Map<Long, Set<Long>> getVoucherInfofromBill(String entityNumber, Set<Long> ids) {
			Map<Long, Set<Long>> vouchers = new HashMap<>();
			if (ids.contains(3L)) {
				vouchers.put(3L, new HashSet<>(Collections.singleton(9L)));
			}
			return vouchers;
		}
	}

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		insert("botp_tabledefine", "id", ORDERS, "entityNumber", "wf_testorder");
		insert("botp_tabledefine", "id", BILLS, "entityNumber", "wf_testbill");
		insert("wf_testorder", "id", 1L, "billno", "SO-1");
		insert("wf_testorder", "id", 5L, "billno", "SO-5");
		insert("wf_testorder", "id", 6L, "billno", "SO-6");
		insert("wf_testbill", "id", 2L, "billno", "B-2");
		insert("wf_testbill", "id", 3L, "billno", "B-3");
		insert("gl_voucher", "id", 9L, "billno", "V-9");
		link(ORDERS, 5, 51, ORDERS, 1, 11);
		link(ORDERS, 1, 11, BILLS, 2, 21);
		// Rows 11 and 12 of order 1 both lead to bill 2, yet the expected tree shows order 1 above
		// bill 2 once.
		link(ORDERS, 1, 12, BILLS, 2, 22);
		link(ORDERS, 6, 61, BILLS, 2, 21);
		link(BILLS, 2, 21, BILLS, 3, 31);
		// The start activity 77 on bill 2 appears as "@77" on that bill's nodes.
		insert("wf_hiactinst", "businessKey", "2", "entityNumber", "wf_testbill", "activityType", "StartSignalEvent", "id", 77L);
	}

	@AfterEach
	void clean() {
		DispatchServiceHelper.register("fi", "ai", "DapQueryDataService", null);
		System.clearProperty("wf.botpGraph.maxLevel");
	}

	private static void link(long sTable, long sBill, long sRow, long tTable, long tBill, long tRow) {
		insert("botp_billtracker", "sTableId", sTable, "sBillId", sBill, "sId", sRow, "tTableId", tTable, "tBillId", tBill, "tId", tRow);
	}

	/** Each node as key[billNo] with its flags and, in brackets, its targets. */
	private static String draw(List<BillRelation> roots) {
		// Roots are separated by spaces. A virtual node prints only "virtual"; any other node
		// prints key[billNo], then "@" with the activity instance, "*" for a custom relation, and
		// its targets drawn recursively in parentheses.
		StringBuilder text = new StringBuilder();
		for (BillRelation node : roots) {
			text.append(text.length() == 0 ? "" : " ").append(node.isVirtual() ? "virtual" : node.getUniqueKey() + "[" + node.getBillNo() + "]")
					.append(node.getActivityInstId() == null ? "" : "@" + node.getActivityInstId())
					.append(node.isHasCustomRelation() ? "*" : "")
					.append(node.getTargets().isEmpty() ? "" : "(" + draw(node.getTargets()) + ")");
		}
		return text.toString();
	}

	@Test
	void upstreamAndDownstreamBillsAsATree() {
		StringBuilder tip = new StringBuilder();
		// tip gathers messages and stays empty when the graph is not cut.
		List<BillRelation> roots = BOTPRelationGraphUtil.getBillRelations("wf_testbill", "2", tip);
		// the shallower tree is padded with a virtual node to the depth of the deeper one
		assertEquals("wf_testorder_5[SO-5](wf_testorder_1[SO-1](wf_testbill_2[B-2]@77(wf_testbill_3[B-3])))"
				+ " virtual(wf_testorder_6[SO-6](wf_testbill_2[B-2]@77(wf_testbill_3[B-3])))", draw(roots));
		assertEquals("", tip.toString());
		assertEquals("wf_testbill", roots.get(0).getTargets().get(0).getTargets().get(0).getEntityName());
		// a bill without links is a tree of its own
		assertEquals("wf_testbill_4[null]", draw(BOTPRelationGraphUtil.getBillRelations("wf_testbill", "4", tip)));
	}

	@Test
	void vouchersAndCustomRelationsWhenAsked() {
		DispatchServiceHelper.register("fi", "ai", "DapQueryDataService", new VoucherService());
		// Only the first model is enabled and of type custom, and its source is wf_testorder, so
		// order nodes get "*" and bill nodes do not.
		insert("bpm_billrelationmodel", "srcbill", "wf_testorder", "targetbill", "wf_other", "relationtype", "custom", "enable", true);
		insert("bpm_billrelationmodel", "srcbill", "wf_testbill", "targetbill", "wf_other", "relationtype", "botp", "enable", true);
		insert("bpm_billrelationmodel", "srcbill", "wf_testbill", "targetbill", "wf_other", "relationtype", "custom", "enable", false);
		// The fourth argument true asks for vouchers and custom relations, adding voucher 9 under
		// bill 3.
		List<BillRelation> roots = BOTPRelationGraphUtil.getBillRelations("wf_testbill", "2", new StringBuilder(), true);
		assertEquals("wf_testorder_5[SO-5]*(wf_testorder_1[SO-1]*(wf_testbill_2[B-2]@77(wf_testbill_3[B-3](gl_voucher_9[V-9]))))"
				+ " virtual(wf_testorder_6[SO-6]*(wf_testbill_2[B-2]@77(wf_testbill_3[B-3](gl_voucher_9[V-9]))))", draw(roots));
	}

	@Test
	void withoutTheVoucherServiceTheBOTPGraphStays() {
		String plain = draw(BOTPRelationGraphUtil.getBillRelations("wf_testbill", "2", new StringBuilder()));
		// With no voucher service registered and no relation models inserted, asking for extras
		// draws the same tree as the plain call.
		assertEquals(plain, draw(BOTPRelationGraphUtil.getBillRelations("wf_testbill", "2", new StringBuilder(), true)));
	}

	@Test
	void aLevelLimitCutsTheGraphAndSaysSo() {
		// With maxLevel 1 only one upstream level is kept. Order 5 is cut, orders 1 and 6 become
		// roots without virtual padding, and tip reports the limit.
		System.setProperty("wf.botpGraph.maxLevel", "1");
		StringBuilder tip = new StringBuilder();
		List<BillRelation> roots = BOTPRelationGraphUtil.getBillRelations("wf_testbill", "2", tip);
		assertEquals("wf_testorder_1[SO-1](wf_testbill_2[B-2]@77(wf_testbill_3[B-3]))"
				+ " wf_testorder_6[SO-6](wf_testbill_2[B-2]@77(wf_testbill_3[B-3]))", draw(roots));
		// "\u6570\u636e\u91cf": the amount of data passed the limit
		assertEquals(true, tip.toString().startsWith("\u6570\u636e\u91cf"));
	}
}
