package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.resource.ResManager;

/**
 * The suspension states of a running process (its execution's suspensionState): "1" active, "2"
 * suspended.
 */
public class SuspensionState {
	/**
	 * States are stored as these strings, not as numbers; compare them with equals, as
	 * getStateCaption does.
	 */
	public static final String ACTIVE = "1";
	public static final String SUSPENDED = "2";

	private SuspensionState() {
	}

	public static class SuspensionStateUtil {

		private SuspensionStateUtil() {
		}

		/** The caption of the state; "" for any other. */
		public static String getStateCaption(String state) {
			if (ACTIVE.equals(state)) {
				return ResManager.loadKDString("审批中", "SuspensionState_1", "bos-wf-engine");
			} else if (SUSPENDED.equals(state)) {
				return ResManager.loadKDString("已挂起", "SuspensionState_2", "bos-wf-engine");
			}
			// An unknown or null state gives an empty caption rather than an error.
			return "";
		}
	}
}
