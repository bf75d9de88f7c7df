package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * The links BOTP keeps between bills.
 */
public class BillRelationHelper {

	private static final BillRelationHelper INSTANCE = new BillRelationHelper();

	public static BillRelationHelper get() {
		return INSTANCE;
	}

	/**
	 * The bills made directly from the source bills (one step down their BOTP links) whose entity
	 * is in the comma-separated range, as keys by entity number.
	 */
	public Map<String, Set<String>> getDirectTargetBill(List<String> srcPks, String srcEntityNumber, String targetEntityRange) {
		// Every key must parse as a long, or NumberFormatException is thrown.
		Long[] billIds = srcPks.stream().map(Long::valueOf).toArray(Long[]::new);
		// The range is split on commas without trimming. So "e1, e2" matches e1 but not e2.
		List<String> range = Arrays.asList(targetEntityRange.split(","));
		Map<String, Set<String>> targets = new HashMap<>();
		for (BFRowLinkDownNode node : BFTrackerServiceHelper.loadBillLinkDownNodes(srcEntityNumber, billIds, true).values()) {
			for (BFRowId row : node.getTNodes().keySet()) {
				TableDefine table = ConvertMetaServiceHelper.loadTableDefine(row.getMainTableId());
				// Rows whose table cannot be loaded are skipped.
				if (table != null && range.contains(table.getEntityNumber())) {
					// Keys are collected in a set, so several rows of one bill give that bill's
					// key once.
					targets.computeIfAbsent(table.getEntityNumber(), k -> new HashSet<>()).add(String.valueOf(row.getBillId()));
				}
			}
		}
		return targets;
	}
}
