package kd.bos.workflow.devopos.info;

/**
 * One measurement of a devops indicator: the indicator, the dimension it is counted under and
 * the amount to add (or, when not accumulated, the value to set).
 */
public class IndicatorInfo {
	private final String indicator;
	private final String dimValue;
	/**
	 * An int, added to a long sum, so the sum goes on past the int range.
	 */
	private final int value;
	private final boolean accumulate;

	/**
	 * The three-argument form always accumulates.
	 */
	public IndicatorInfo(String indicator, String dimValue, int value) {
		this(indicator, dimValue, value, true);
	}

	public IndicatorInfo(String indicator, String dimValue, int value, boolean accumulate) {
		this.indicator = indicator;
		this.dimValue = dimValue;
		this.value = value;
		this.accumulate = accumulate;
	}

	public boolean isAccumulate() {
		return accumulate;
	}

	public String getIndicator() {
		return indicator;
	}

	public String getDimValue() {
		return dimValue;
	}

	public int getValue() {
		return value;
	}
}
