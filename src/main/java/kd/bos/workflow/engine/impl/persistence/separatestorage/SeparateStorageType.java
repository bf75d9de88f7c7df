package kd.bos.workflow.engine.impl.persistence.separatestorage;

import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * The separate storages of the history data. Each keeps its own copy of a history table, named
 * with its key as a suffix (see EntityNumberConstant). The history that a thread writes and reads
 * goes to the storage whose key it carries (ThreadTruck "separateStorageKey", as
 * NoCodeProcessStarter and WfJobHandler put it there), else to the main one.
 */
public enum SeparateStorageType {
	/** No-code processes. */
	NOCODE("nocode");

	private static final String THREAD_KEY = "separateStorageKey";

	private final String key;

	SeparateStorageType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The key of the storage of the thread's history; null for the main one. */
	public static String getCurrentKey() {
		// A value put under this key that is not a String fails this cast.
		return (String) ThreadTruck.get(THREAD_KEY);
	}

	/** The storage of the processes of the type: the no-code one for no-code flows, else null (the main one). */
	public static SeparateStorageType ofProcessType(String processType) {
		return ModelType.NoCodeFlow.name().equals(processType) ? NOCODE : null;
	}

	/**
	 * The thread's history goes to the storage of the processes of the type until the command
	 * closes, unless it goes to a separate one already.
	 */
	public static void useUntilClosed(CommandContext commandContext, String processType) {
		SeparateStorageType storage = ofProcessType(processType);
		// When the thread already carries a key, nothing is put and no listener is added, so the
		// command that set it first still owns it and clears it.
		if (storage == null || getCurrentKey() != null) {
			return;
		}
		// The key is put before any history of this command is written, so all of it goes to the
		// same storage.
		ThreadTruck.put(THREAD_KEY, storage.getKey());
		// The key is removed whether the command closes normally or fails, so it never carries
		// over to the next command run on this thread.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("separate-storage-" + storage.getKey()) {
			@Override
			public void closed(CommandContext commandContext) {
				ThreadTruck.remove(THREAD_KEY);
			}

			@Override
			public void closeFailure(CommandContext commandContext) {
				ThreadTruck.remove(THREAD_KEY);
			}
		});
	}
}
