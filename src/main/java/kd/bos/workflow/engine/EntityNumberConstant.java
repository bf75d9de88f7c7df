package kd.bos.workflow.engine;

/**
 * Numbers of the history entities. A separate storage (a shard, such as the no-code one) keeps its
 * own copy of each, numbered with its key as a suffix: wf_hiprocinst_&lt;key&gt;; a blank key names
 * the main storage.
 */
public class EntityNumberConstant {

	private EntityNumberConstant() {
	}

	/**
	 * The forms without a key give the main storage's number.
	 */
	public static String getHiActInstEntityNumber() {
		return "wf_hiactinst";
	}

	public static String getHiActInstEntityNumber(String separateStorageKey) {
		return withKey(getHiActInstEntityNumber(), separateStorageKey);
	}

	public static String getHiProcInstEntityNumber(String separateStorageKey) {
		return withKey("wf_hiprocinst", separateStorageKey);
	}

	public static String getHiTaskInstEntityNumber() {
		return "wf_hitaskinst";
	}

	public static String getHiTaskInstEntityNumber(String separateStorageKey) {
		return withKey(getHiTaskInstEntityNumber(), separateStorageKey);
	}

	public static String getHiVariableInstEntityNumber(String separateStorageKey) {
		return withKey("wf_hivarinst", separateStorageKey);
	}

	/**
	 * ("wf_hiprocinst", "k1") gives "wf_hiprocinst_k1". A null, empty or blank key gives
	 * "wf_hiprocinst", since isEmpty trims. Package-private so the table names follow the same
	 * rule.
	 */
	static String withKey(String name, String separateStorageKey) {
		return WfUtils.isEmpty(separateStorageKey) ? name : name + "_" + separateStorageKey;
	}
}
