package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * The notices shown when the workflow licence does not allow an action.
 */
public class WFLicenseUtil {

	private WFLicenseUtil() {
	}

	/**
	 * Loaded on each call in the current language. The resource key, not the Chinese default text,
	 * finds the translation.
	 */
	public static String getVersionTooLowNotice() {
		return ResManager.loadKDString("当前许可版本过低，不支持此功能，请联系管理员。", "WFLicenseUtil_1", "bos-wf-engine");
	}

	public static String getExceedLimitNotice() {
		return ResManager.loadKDString("已超出许可的数量限制，请联系管理员。", "WFLicenseUtil_2", "bos-wf-engine");
	}
}
