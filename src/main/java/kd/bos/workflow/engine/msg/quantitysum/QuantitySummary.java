package kd.bos.workflow.engine.msg.quantitysum;

/**
 * Whether a change raises (PLUS) or lowers (MINUS) a user's count, by one.
 */
public enum QuantitySummary {
	/**
	 * The quantity is the amount added to the stored count.
	 */
	PLUS(1), MINUS(-1);

	private final int quantity;

	QuantitySummary(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity() {
		return quantity;
	}
}
