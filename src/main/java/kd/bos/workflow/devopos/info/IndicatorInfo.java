package kd.bos.workflow.devopos.info;

/**
 * One measurement of a devops indicator: the indicator, the dimension it is counted under and
 * the amount to add.
 */
public class IndicatorInfo {
	private final String indicator;
	private final String dimValue;
	private final int value;

	public IndicatorInfo(String indicator, String dimValue, int value) {
		this.indicator = indicator;
		this.dimValue = dimValue;
		this.value = value;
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
