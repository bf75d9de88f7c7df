/*
 * Each switch is parsed on every call. Boolean switches use Boolean.parseBoolean, so any text
 * other than "true" (in any case) reads as false, even where the default is true. Text values fall
 * back to their defaults only when the property is unset; some of those defaults are loaded from
 * resources.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * The engine's switches and configured values. Each is read from the configuration centre, whose
 * values are the JVM's system properties here, so a value set there takes effect on the next read.
 */
public class WfConfigurationUtil {

	private WfConfigurationUtil() {
	}

	/**
	 * Public so that other classes, such as WfPermUtils and WfUtils, can read keys not listed
	 * here; returns null when the property is unset.
	 */
	public static Object getConfigCenterVal(String key) {
		return System.getProperty(key);
	}

	private static String getString(String key, String defaultValue) {
		Object value = getConfigCenterVal(key);
		// Only an unset property falls back to the default; a property set to an empty string is
		// returned empty.
		return value == null ? defaultValue : value.toString();
	}

	/** 是否启动工作流，默认启动 */
	public static boolean canRunWorkflow() {
		// Any set value other than true, for example "yes", turns workflow off.
		return Boolean.parseBoolean(getString("wf.canRunWorkflow", "true"));
	}

	/** 需要重试的业务错误码，逗号分隔 */
	public static String getRetryErrorCodes() {
		return getString("wf.retryErrorCodes", null);
	}

	public static String getTransferName() {
		// The default text is loaded on every call, even when the property is set, because Java
		// evaluates the argument first.
		return getString("wf.transferName", ResManager.loadKDString("转交", "WfConfigurationUtil_1", "bos-wf-engine"));
	}

	public static String getCoordinateName() {
		return getString("wf.coordinateName", ResManager.loadKDString("协办", "WfConfigurationUtil_2", "bos-wf-engine"));
	}

	public static String getCirculationName() {
		return getString("wf.circulationName", ResManager.loadKDString("传阅", "WfConfigurationUtil_3", "bos-wf-engine"));
	}

	/** 每天直接发送到MQ的业务事件未消费数量的阈值，未配置时为null（不限制） */
	public static String getSendEvtMqThreshold() {
		return getString("bec.sendEvtMqThreshold", null);
	}

	/** 工作流管理员语言，未设置时为null */
	public static Lang getWFAdminLang() {
		String lang = getString("wf.adminLang", null);
		// Blank text gives null, but Lang.valueOf throws IllegalArgumentException when the name
		// matches no constant.
		return WfUtils.isEmpty(lang) ? null : Lang.valueOf(lang);
	}

	/** 是否允许扩展任务字段，默认不允许 */
	public static Boolean isAllowExtendTaskFields() {
		// Returns a boxed Boolean; it is never null here because the default is "false".
		return Boolean.valueOf(getString("workflow.task.allowExtendFields", "false"));
	}

	/** 是否按显示设置展示人员名称，默认否 */
	public static boolean isDisplaySetting() {
		return Boolean.parseBoolean(getString("wf.displaySetting", "false"));
	}

	/** 本节点的锁标记（wf.lockTag），只取锁定到该标记的定时job；未设置时为null */
	public static String getLockTag() {
		return getString("wf.lockTag", null);
	}

	/** 是否停止收集运行时解析日志，默认收集 */
	public static boolean getDisableParseLogCollect() {
		return Boolean.parseBoolean(getString("wf.disableParseLogCollect", "false"));
	}

	/** 是否开启强控模式（单据只能经流程提交，撤回时保留提交节点），默认否 */
	public static boolean isSupportStrongControl() {
		return Boolean.parseBoolean(getString("wf.supportStrongControl", "false"));
	}

	/** 驳回至提交节点再次提交后，是否允许撤销提交，默认否 */
	public static boolean isAllowBillUnsubmitAfterUserNode() {
		return Boolean.parseBoolean(getString("wf.allowBillUnsubmitAfterUserNode", "false"));
	}

	/** 业务事件执行操作时，警告也作为失败处理（bec.evtOperationCatchAllErr），默认否 */
	public static boolean ifEvtOpreationCatchAllErr() {
		return Boolean.parseBoolean(getString("bec.evtOperationCatchAllErr", "false"));
	}

	// -- task centre lists --
	/** 已办是否只查历史审批记录单表，默认否 */
	public static boolean isHiTaskSingleTableQuery() {
		return Boolean.parseBoolean(getString("wf.hiTaskSingleTableQuery", "false"));
	}

	/** 历史任务数据是否已全部升级到历史审批记录，默认否 */
	public static boolean isUpdateHiTaskToHiCommentComplete() {
		return Boolean.parseBoolean(getString("wf.updateHiTaskToHiCommentComplete", "false"));
	}

	/** 是否开启工作日历，默认否 */
	public static boolean getIsOpenWorkCalendar() {
		return Boolean.parseBoolean(getString("wf.isOpenWorkCalendar", "false"));
	}

	/** 耗时是否按工作日历计算，默认否 */
	public static boolean enableWorkCalendar() {
		return Boolean.parseBoolean(getString("wf.enableWorkCalendar", "false"));
	}

	// -- finished processes --
	/** 流程结束时是否执行清理框架（立即清理器、流程数据精简），默认是 */
	public static boolean useCleanFrame() {
		// On by default: only a set value other than true turns cleaning off.
		return Boolean.parseBoolean(getString("wf.useCleanFrame", "true"));
	}

	/**
	 * 流程结束时是否精简流程数据（wf.enableZipProcessData）：true 为全部流程，也可为逗号分隔的流程定义id；默认否
	 */
	public static boolean enableZipProcessData(Long processDefinitionId) {
		// For example, "101, 202" gives true for definition 202 (after trimming) and false for
		// 303, while "true" anywhere in the list matches every definition.
		for (String value : getString("wf.enableZipProcessData", "false").split(",")) {
			if ("true".equalsIgnoreCase(value.trim()) || value.trim().equals(String.valueOf(processDefinitionId))) {
				return true;
			}
		}
		return false;
	}
}
