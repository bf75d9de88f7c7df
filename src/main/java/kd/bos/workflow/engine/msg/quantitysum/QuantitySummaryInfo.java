package kd.bos.workflow.engine.msg.quantitysum;

/**
 * A change of one of a user's counts: the count's type ("toHandle", "handled", "applyed",
 * "transferHandled", "delegateHandled", "rule"), the rule of a rule count (0 for the others) and
 * the amount added (negative to lower it).
 */
public class QuantitySummaryInfo {

	private final Long userId;
	private final String type;
	private final Long ruleId;
	private final int quantity;

	public QuantitySummaryInfo(Long userId, String type, Long ruleId, int quantity) {
		this.userId = userId;
		this.type = type;
		// A missing rule is stored as 0. The update's "FRULEID = ?" never matches a null, so every
		// change would otherwise make a new row.
		this.ruleId = ruleId == null ? 0L : ruleId;
		this.quantity = quantity;
	}

	public Long getUserId() {
		return userId;
	}

	public String getType() {
		return type;
	}

	public Long getRuleId() {
		return ruleId;
	}

	public int getQuantity() {
		return quantity;
	}
}
