package kd.bos.workflow.engine;

/**
 * Tables of the history entities, named for a separate storage as EntityNumberConstant names the
 * entities.
 */
public class TableNameConstant {

	private TableNameConstant() {
	}

	/**
	 * Same suffix rule as the entity numbers: ("t_wf_hiprocinst", "k1") gives
	 * "t_wf_hiprocinst_k1".
	 */
	public static String getHiProcInstTableName(String separateStorageKey) {
		return EntityNumberConstant.withKey("t_wf_hiprocinst", separateStorageKey);
	}

	public static String getHiTaskInstTableName(String separateStorageKey) {
		return EntityNumberConstant.withKey("t_wf_hitaskinst", separateStorageKey);
	}
}
