/*
 * Static accessors that load fixed engine texts from ResManager by resource key in the
 * bos-wf-engine project. Each call loads its text again; nothing is cached here.
 */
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

	public static String getSSCStateName1() {
		return ResManager.loadKDString("审批中", "WFMultiLangConstants_2", "bos-wf-engine");
	}

	public static String getSSCStateName2() {
		return ResManager.loadKDString("审批完成", "WFMultiLangConstants_3", "bos-wf-engine");
	}

	public static String getDefaultStateName() {
		return ResManager.loadKDString("待审批", "WFMultiLangConstants_4", "bos-wf-engine");
	}
}
