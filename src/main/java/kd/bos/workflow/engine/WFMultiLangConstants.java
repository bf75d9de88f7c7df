package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts the engine shows in several places.
 */
public class WFMultiLangConstants {

	private WFMultiLangConstants() {
	}

	public static String getTaskSuspendedInfo() {
		return ResManager.loadKDString("任务已挂起，无法处理。", "WFMultiLangConstants_1", "bos-wf-engine");
	}
}
