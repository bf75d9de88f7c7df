package kd.bos.workflow.engine.enumeration;

/**
 * The kinds of condition rule; with an activity id, a kind names one condition instance
 * (ConditionUtil.getConInstKey).
 */
public enum ConditionalRuleType {
	/**
	 * The name goes into condition instance keys, so renaming it changes those keys.
	 */
	timingWait
}
