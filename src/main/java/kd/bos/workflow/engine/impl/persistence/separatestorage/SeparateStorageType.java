package kd.bos.workflow.engine.impl.persistence.separatestorage;

/**
 * The separate storages of the history data. Each keeps its own copy of a history table, named
 * with its key as a suffix (see EntityNumberConstant).
 */
public enum SeparateStorageType {
	/** No-code processes. */
	NOCODE("nocode");

	private final String key;

	SeparateStorageType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
