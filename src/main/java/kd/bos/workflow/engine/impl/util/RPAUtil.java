package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * What the approval record shows for RPA nodes.
 */
public class RPAUtil {

	private static final String RPA_AVATAR = "/icons/pc/other/rpa_48_48.png";

	private RPAUtil() {
	}

	public static ILocaleString getSendStartRPAProcMsgText() {
		return ResManager.getLocaleString("已发送启动RPA流程的请求。", "RPAUtil_1", "bos-wf-engine");
	}

	public static String getRPAApprovalRecordAvatar() {
		return RPA_AVATAR;
	}

	/** The link that opens the RPA run log of the task group. */
	public static List<Map<String, String>> createViewLogLink(String groupId) {
		Map<String, String> link = new HashMap<>(4);
		// Capacity 4 with load factor 0.75 gives a threshold of 3, so the three entries fit
		// without a resize.
		link.put("name", ResManager.loadKDString("查看日志", "RPAUtil_2", "bos-wf-engine"));
		link.put("type", "viewRPALog");
		link.put("groupId", groupId);
		List<Map<String, String>> links = new ArrayList<>(1);
		links.add(link);
		return links;
	}
}
