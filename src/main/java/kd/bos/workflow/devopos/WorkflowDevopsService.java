package kd.bos.workflow.devopos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.devopos.info.IndicatorInfo;

/**
 * The devops indicators of this node, kept in memory: each indicator sums what is collected under
 * each of its dimensions.
 */
public class WorkflowDevopsService {
	private static final Map<String, AtomicLong> INDICATORS = new ConcurrentHashMap<>();

	public static WorkflowDevopsService create() {
		return new WorkflowDevopsService();
	}

	private static String key(String indicator, String dimValue) {
		return indicator + "/" + dimValue;
	}

	public void exceutionDataCollection(IndicatorInfo info) {
		INDICATORS.computeIfAbsent(key(info.getIndicator(), info.getDimValue()), k -> new AtomicLong())
				.addAndGet(info.getValue());
	}

	/** The sum collected so far for the indicator under the dimension. */
	public long getIndicatorValue(String indicator, String dimValue) {
		AtomicLong sum = INDICATORS.get(key(indicator, dimValue));
		return sum == null ? 0L : sum.get();
	}
}
