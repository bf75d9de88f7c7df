package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * What one build of the bill relation graph keeps: entity names, each bill's level (its distance
 * from the start bill), the number of bills on each level, the limits on both, and the tip given
 * when a limit cut the graph. The limits are the settings wf.botpGraph.maxLevel (10 by default)
 * and wf.botpGraph.levelMaxCount (50 by default).
 */
public class BOTPRelationParamData {
	private final Map<String, String> entityMap = new HashMap<>();
	private final Map<String, Integer> billLevelMap = new HashMap<>();
	private final Map<Integer, Integer> levelCountMap = new HashMap<>();
	/**
	 * Read once per instance. Unlike BecSystemParamterUtils the value is not trimmed, and one that
	 * is not a whole number throws NumberFormatException.
	 */
	private final int maxLevel = setting("wf.botpGraph.maxLevel", 10);
	private final int levelMaxCount = setting("wf.botpGraph.levelMaxCount", 50);
	private String tip;

	private static int setting(String key, int defaultValue) {
		Object value = WfConfigurationUtil.getConfigCenterVal(key);
		return value == null ? defaultValue : Integer.parseInt(value.toString());
	}

	/** Entity names by entity number, filled as they are needed. */
	public Map<String, String> getEntityMap() {
		return entityMap;
	}

	public void setBillLevel(String key, int level) {
		billLevelMap.put(key, level);
	}

	/** The bill's level; 0, the start bill's, when it has none. */
	public int getBillLevel(String key) {
		Integer level = billLevelMap.get(key);
		// An unknown bill reads as level 0, the same as the start bill.
		return level == null ? 0 : level;
	}

	public void increaseLevelCount(int level) {
		// A level not yet seen starts at 1.
		levelCountMap.merge(level, 1, Integer::sum);
	}

	public int getLevelCount(int level) {
		return levelCountMap.getOrDefault(level, 0);
	}

	/** Forgets the levels and their counts, for a walk in the other direction. */
	public void clearLevelMap() {
		// The entity names and tip are kept, so names found in one direction serve the other.
		billLevelMap.clear();
		levelCountMap.clear();
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public int getLevelMaxCount() {
		return levelMaxCount;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
