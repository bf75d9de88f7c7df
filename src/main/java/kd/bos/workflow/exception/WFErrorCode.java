/*
 * Builds the workflow engine's ErrorCode values. Each public factory pairs a fixed key with a
 * message and ends in a new ErrorCode, so no instance is shared between calls. Most factories
 * fetch a LocaleString from ResManager under a "WFErrorCode_n" key in "bos-wf-engine". They pass
 * it to a private helper that adds a family prefix and resolves the text through
 * getAdminLangError. That step reads the current WfTraceType and the configured admin language, so
 * the text depends on the call context. Most messages leave their format specifiers unfilled; a
 * few factories call String.format first.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.service.WfTraceType;

public class WFErrorCode {

	public static final String DEFAULTINNERCODE = "WF_INNER_CODE";

	/**
	 * Private so the class is never instantiated; every factory and helper is static and is
	 * reached through the class name.
	 */
	private WFErrorCode() {
	}

	public static ErrorCode engineStartErrored() {
		// Goes through createEngineStateErrorCode, giving the key
		// "bos.wf.engineState.engineStartErrored". The resolved text keeps its single %s, so the
		// reason is filled in after this method returns.
		return createEngineStateErrorCode("engineStartErrored",
				ResManager.getLocaleString("\u6d41\u7a0b\u5f15\u64ce\u542f\u52a8\u5931\u8d25\uff0c\u5177\u4f53\u539f\u56e0\u4e3a\uff1a%s\u3000\u5982\u679c\u65e0\u6cd5\u5b9a\u4f4d\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u89e3\u51b3\u3002",
						"WFErrorCode_1", "bos-wf-engine"));
	}

	public static ErrorCode engineStopErrord() {
		// Same shape as engineStartErrored under the engineState prefix, with one unfilled %s. The
		// key keeps the method's spelling: "bos.wf.engineState.engineStopErrord".
		return createEngineStateErrorCode("engineStopErrord",
				ResManager.getLocaleString("\u6d41\u7a0b\u5f15\u64ce\u505c\u6b62\u5931\u8d25\uff0c\u5177\u4f53\u539f\u56e0\u4e3a\uff1a%s\u3000\u5982\u679c\u65e0\u6cd5\u5b9a\u4f4d\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u89e3\u51b3\u3002",
						"WFErrorCode_2", "bos-wf-engine"));
	}

	public static ErrorCode workflowEngineNotInService() {
		// The text carries two positional specifiers, %1$s and %2$s. They stay unfilled here, so
		// whoever formats it must supply both, in that order.
		return createEngineStateErrorCode("workflowEngineNotInService",
				ResManager.getLocaleString("\u5f53\u524d\u79df\u6237[%1$s]\u4e0d\u5c5e\u4e8e\u6d41\u7a0b\u5f15\u64ce[%2$s]\u7684\u670d\u52a1\u8303\u56f4!",
						"WFErrorCode_3", "bos-wf-engine"));
	}

	public static ErrorCode scheduleNotInService() {
		// Engine-state family key "bos.wf.engineState.scheduleNotInService"; the resolved text
		// keeps one %s for the caller's detail.
		return createEngineStateErrorCode("scheduleNotInService",
				ResManager.getLocaleString("\u4f9d\u8d56\u7684\u540e\u53f0\u4e8b\u52a1\u672a\u542f\u52a8\u6216\u8005\u542f\u52a8\u5931\u8d25,%s\u3002",
						"WFErrorCode_4", "bos-wf-engine"));
	}

	public static ErrorCode workflowEngineNotConfiguration() {
		// No format specifier in this message, so the resolved text is final as returned. Key:
		// "bos.wf.engineState.workflowEngineNotConfiguration".
		return createEngineStateErrorCode("workflowEngineNotConfiguration",
				ResManager.getLocaleString("\u6d41\u7a0b\u670d\u52a1\u4e0d\u53ef\u7528\uff0c\u672a\u914d\u7f6e\u4f7f\u7528\u6d41\u7a0b\u5f15\u64ce\u3002",
						"WFErrorCode_5", "bos-wf-engine"));
	}

	public static ErrorCode workflowEngineUnStarted() {
		// Also specifier-free and in the engineState family. It differs from
		// workflowEngineNotConfiguration only by key and resource entry.
		return createEngineStateErrorCode("workflowEngineUnStarted",
				ResManager.getLocaleString("\u6d41\u7a0b\u670d\u52a1\u4e0d\u53ef\u7528\uff0c\u672a\u914d\u7f6e\u4f7f\u7528\u6d41\u7a0b\u5f15\u64ce\u6216\u6d41\u7a0b\u5f15\u64ce\u542f\u52a8\u51fa\u73b0\u5f02\u5e38\u3002",
						"WFErrorCode_6", "bos-wf-engine"));
	}

	public static ErrorCode startRPAProcessError() {
		// Uses the RPA helper, so the key becomes "bos.wf.rpa.startRPAProcessError"; the message
		// holds one positional %1$s.
		return createRPAErrorCode("startRPAProcessError",
				ResManager.getLocaleString("\u542f\u52a8RPA\u6d41\u7a0b\u5f02\u5e38\uff0c\u539f\u56e0\uff1a%1$s",
						"WFErrorCode_156", "bos-wf-engine"));
	}

	public static ErrorCode ormQuerySetErrord() {
		// Generic create path: the LocaleString overload is chosen, which resolves the text and
		// prefixes "bos.wf." to give "bos.wf.ormQuerySetErrord".
		return create("ormQuerySetErrord",
				ResManager.getLocaleString("ORM Query SET\u67e5\u8be2\u5931\u8d25\uff0c\u539f\u56e0:%s",
						"WFErrorCode_7", "bos-wf-engine"));
	}

	public static ErrorCode dbQueryErrord() {
		// Takes the String overload of create, so there is no resource lookup and no
		// admin-language step. The text is this English template with two %s in every context.
		return create("dbQueryErrord", "DB Query Error occurs on %s, msg is %s");
	}

	public static ErrorCode licenseVerifyException() {
		// The notice comes back from WFLicenseUtil as a plain String, so the String overload is
		// used and getAdminLangError is not applied here.
		return create("licenseVerifyException", WFLicenseUtil.getVersionTooLowNotice());
	}

	// -- 参与人error code ---
	public static ErrorCode participantParserNotFoundError() {
		// Participant family: createParticipantErrorCode prefixes "bos.wf.participant.". This
		// message has no specifier, so the text is complete once resolved.
		return createParticipantErrorCode("participantParserNotFoundError",
				ResManager.getLocaleString("\u53c2\u4e0e\u4eba\u89e3\u6790\u5931\u8d25\uff0c\u539f\u56e0:\u53c2\u4e0e\u4eba\u89e3\u6790\u7c7b\u672a\u627e\u5230",
						"WFErrorCode_9", "bos-wf-engine"));
	}

	public static ErrorCode saveParticipantModelError() {
		// Participant family with one %s for the save failure detail; key
		// "bos.wf.participant.saveParticipantModelError".
		return createParticipantErrorCode("saveParticipantModelError",
				ResManager.getLocaleString("\u53c2\u4e0e\u4eba\u6a21\u578b\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u56e0:%s",
						"WFErrorCode_10", "bos-wf-engine"));
	}

	public static ErrorCode pluginParticipantParserError() {
		return createParticipantErrorCode("pluginParticipantParserError",
				ResManager.getLocaleString("\u63d2\u4ef6\u7c7b\u53c2\u4e0e\u4eba\u89e3\u6790\u5931\u8d25\uff0c\u539f\u56e0\uff1a %s",
						"WFErrorCode_11", "bos-wf-engine"));
	}

	public static ErrorCode participantIsNull() {
		// The key differs from the method name: the result is
		// "bos.wf.participant.participantNull". Lookups by key must use that string.
		return createParticipantErrorCode("participantNull",
				ResManager.getLocaleString("\u5f53\u524d\u8282\u70b9\u53c2\u4e0e\u4eba\u4e3a\u7a7a\u3002",
						"WFErrorCode_12", "bos-wf-engine"));
	}

	public static ErrorCode findNotSubProcess() {
		// Uses the generic "bos.wf." prefix rather than a task or participant one; the message has
		// no specifier.
		return create("findNotSubProcess",
				ResManager.getLocaleString("\u542f\u52a8\u5b50\u6d41\u7a0b\u5931\u8d25\uff0c\u6ca1\u6709\u627e\u5230\u5b50\u6d41\u7a0b",
						"WFErrorCode_119", "bos-wf-engine"));
	}

	public static ErrorCode compensateError() {
		// The key literal ends with a space, so the full code is "bos.wf.compensateerror "
		// including it, and any code comparison must match that exactly. The message is a bare
		// "%s", so all text comes from the caller's argument.
		return create("compensateerror ", "%s");
	}
	
	public static ErrorCode subprocessDisabled() {
		// Generic prefix, no specifier. Its key is separate from findNotSubProcess, so callers can
		// tell the two subprocess start failures apart by code.
		return create("subprocessDisabled",
				ResManager.getLocaleString("\u542f\u52a8\u5b50\u6d41\u7a0b\u5931\u8d25\uff0c\u5b50\u6d41\u7a0b\u672a\u542f\u7528\u3002",
						"WFErrorCode_120", "bos-wf-engine"));
	}

	public static ErrorCode participantParseError() {
		// Participant family, one %s; key "bos.wf.participant.participantParseError".
		return createParticipantErrorCode("participantParseError",
				ResManager.getLocaleString("\u53c2\u4e0e\u4eba\u89e3\u6790\u53d1\u751f\u9519\u8bef\uff0c\u539f\u56e0\uff1a%s",
						"WFErrorCode_13", "bos-wf-engine"));
	}

	public static ErrorCode participantEnabled() {
		// Key is "participantEnabledError", giving "bos.wf.participant.participantEnabledError";
		// the single %s sits inside brackets for the participant value.
		return createParticipantErrorCode("participantEnabledError",
				ResManager.getLocaleString("\u53c2\u4e0e\u4eba[%s]\u4e0d\u5b58\u5728\u6216\u8005\u5df2\u7ecf\u88ab\u7981\u7528\u3002",
						"WFErrorCode_14", "bos-wf-engine"));
	}

	public static ErrorCode participantExistForTransferError() {
		// Order matters here. The LocaleString is first resolved to one language by
		// getAdminLangError. String.format then fills its single %s with
		// WfConfigurationUtil.getTransferName(). The String overload of createTaskErrorCode then
		// applies the prefix, so the finished code text has no specifier left.
		LocaleString message = ResManager.getLocaleString("\u8be5\u4eba\u5458\u5df2\u7ecf\u4e3a\u4efb\u52a1\u7684\u53c2\u4e0e\u4eba\uff0c\u4e0d\u53ef\u4ee5%s\u7ed9\u6b64\u4eba\u3002",
				"WFErrorCode_15", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);
        // The String overload is required because the text is already resolved and formatted; the
        // key becomes "bos.wf.task.participantExistForTransferError".
        return createTaskErrorCode("participantExistForTransferError", String.format(adminLangError,
                WfConfigurationUtil.getTransferName()));
	}

	public static ErrorCode participantExistForWorksTransferError() {
		// Task family, specifier-free; a separate key from participantExistForTransferError, and
		// its message is not formatted with a configured name.
		return createTaskErrorCode("participantExistForWorksTransferError",
				ResManager.getLocaleString("\u8be5\u4eba\u5458\u5df2\u7ecf\u4e3a\u4efb\u52a1\u7684\u53c2\u4e0e\u4eba\u6216\u534f\u529e\u4eba\uff0c\u4e0d\u53ef\u4ee5\u79fb\u4ea4\u7ed9\u6b64\u4eba\u3002",
						"WFErrorCode_139", "bos-wf-engine"));
	}

	public static ErrorCode coordinateRequestNotContainsParticipantError() {
        // Task family key "bos.wf.task.coordinateRequestNotContainsParticipantError"; the message
        // has no specifier.
        return createTaskErrorCode("coordinateRequestNotContainsParticipantError",
            ResManager.getLocaleString("\u60a8\u4e0d\u662f\u5f53\u524d\u4efb\u52a1\u7684\u53c2\u4e0e\u4eba\uff0c\u65e0\u6cd5\u8bf7\u6c42\u534f\u529e\u3002",
                "WFErrorCode_141", "bos-wf-engine"));
    }

	public static ErrorCode participantExistForCoordinateError() {
		// Built like participantExistForTransferError, except the single %s is filled with
		// WfConfigurationUtil.getCoordinateName() after admin-language resolution.
		LocaleString message = ResManager.getLocaleString("\u9009\u62e9\u7684\u4eba\u5458\u5df2\u7ecf\u4e3a\u4efb\u52a1\u7684\u53c2\u4e0e\u4eba\uff0c\u4e0d\u53ef\u4ee5%s\u3002",
				"WFErrorCode_16", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);

        return createTaskErrorCode("participantExistForCoordinateError", String.format(adminLangError,
                WfConfigurationUtil.getCoordinateName()));
	}

	public static ErrorCode canNotWithdraw() {
		// Generic prefix, one %s for the reason; key "bos.wf.canNotWithdraw", which is distinct
		// from the two "withdrawError" factories further down.
		return create("canNotWithdraw", ResManager.getLocaleString("\u64a4\u56de\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_17",
				"bos-wf-engine"));
	}

	public static ErrorCode concurrentUpdateError() {
		// Generic prefix with one %s; key "bos.wf.concurrentUpdateError".
		return create("concurrentUpdateError", ResManager.getLocaleString("\u5e76\u53d1\u66f4\u65b0\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_144",
				"bos-wf-engine"));
	}

	public static ErrorCode withoutDefaultDecisionError() {
		// Task family; the single %s is left for the missing decision detail, giving
		// "bos.wf.task.withoutDefaultDecisionError".
		return createTaskErrorCode("withoutDefaultDecisionError",
				ResManager.getLocaleString("\u6ca1\u6709\u627e\u5230\u9ed8\u8ba4\u51b3\u7b56\u9879:%s\u3002", "WFErrorCode_18", "bos-wf-engine"));
	}

	public static ErrorCode businessUnknowOperationError() {
		// Business-plugin family: createBizErrorCode prefixes "bos.wf.biz.". The message keeps one
		// %s.
		return createBizErrorCode("businessUnknowOperationError",
				ResManager.getLocaleString("\u6267\u884c\u4e1a\u52a1\u63d2\u4ef6\u903b\u8f91\u65f6\u53d1\u751f\u672a\u77e5\u5f02\u5e38\uff0c\u539f\u56e0\uff1a %s",
						"WFErrorCode_106", "bos-wf-engine"));
	}

	public static ErrorCode businessBizOperationError() {
		// Biz prefix with a bare "%s" message, so the caller's argument becomes the entire text.
		return createBizErrorCode("businessBizOperationError", "%s");
	}

	public static ErrorCode businessBizOperationValidateError() {
		// Skips every private helper, so the key carries no prefix at all: the code is exactly
		// "bizOperationValidateError", with a bare "%s" message.
		return new ErrorCode("bizOperationValidateError", "%s");
	}

	public static ErrorCode businessBizOperationValidateError(String errorCode) {
		// When WfUtils.isEmpty reports the argument empty, the method falls back to the same
		// unprefixed key the no-argument overload uses. Otherwise the caller's code is used
		// verbatim, again with no "bos.wf." prefix. Reassigning the parameter only changes the
		// local copy.
		if (WfUtils.isEmpty(errorCode)) {
			errorCode = "bizOperationValidateError";
		}
		return new ErrorCode(errorCode, "%s");
	}

	public static ErrorCode billCalculateError() {
		// Generic prefix, one %s; key "bos.wf.billCalculateError".
		return create("billCalculateError",
				ResManager.getLocaleString("\u5355\u636e\u8f6c\u6362\u9519\u8bef\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_130", "bos-wf-engine"));
	}

	public static ErrorCode saveBillPageAttributeConfigError() {
		// Generic prefix, one %s; key "bos.wf.saveBillPageAttributeConfigError".
		return create("saveBillPageAttributeConfigError",
				ResManager.getLocaleString("\u5355\u636e\u754c\u9762\u5c5e\u6027\u8bbe\u7f6e\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_20", "bos-wf-engine"));
	}

	public static ErrorCode invalidateResourceContentError() {
		// Generic prefix, one %s; the ASCII "UTF-8" in the text is fixed, and the reason goes into
		// the specifier.
		return create("invalidateResourceContentError",
				ResManager.getLocaleString("\u53d1\u5e03\u65f6\u8d44\u6e90\u8f6c\u5316\u4e3aUTF-8\u65f6\u51fa\u9519\uff0c\u539f\u56e0:%s", "WFErrorCode_21", "bos-wf-engine"));
	}

	public static ErrorCode billExceptionError() {
		// Generic prefix; the single %s follows a full-width colon in the resolved text.
		return create("billExceptionError",
				ResManager.getLocaleString("\u5355\u636e\u4f8b\u5916\u5f02\u5e38\uff1a %s", "WFErrorCode_142", "bos-wf-engine"));
	}

	// -- 流程实例error code ---
	public static ErrorCode getNextNodeErrorProcessDesigenEr() {
		// Generic prefix with one %s at the end of the text for the node id; key
		// "bos.wf.getNextNodeErrorProcessDesigenEr" keeps the method's spelling.
		return create(
				"getNextNodeErrorProcessDesigenEr",
				ResManager
						.getLocaleString(
								"\u8ba1\u7b97\u4e0b\u4e00\u6b65 \u53c2\u4e0e\u4eba\u5f02\u5e38\uff0c\u6d41\u7a0b\u8bbe\u8ba1\u95ee\u9898\uff0c\u8282\u70b9\u6ca1\u6709\u62c6\u5206\uff0c\u4f46\u662f\u7b97\u51fa\u6709\u591a\u6761\u7ebf\u80fd\u591f\u6d41\u51fa\uff0c\u8282\u70b9Id\uff1a %s",
								"WFErrorCode_22", "bos-wf-engine"));
	}

	public static ErrorCode modelSaveError() {
		// Generic prefix, one %s; this and the next few factories differ only in key and resource
		// entry.
		return create("modelSaveError",
				ResManager.getLocaleString("\u6a21\u578b\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_23", "bos-wf-engine"));
	}

	public static ErrorCode modelConvertError() {
		return create("modelConvertError", ResManager.getLocaleString("\u6a21\u578b\u8f6c\u6362\u51fa\u9519\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_24",
				"bos-wf-engine"));
	}

	public static ErrorCode jsonConvertError() {
		// Generic prefix; the "JSON" literal is part of the resource text and one %s carries the
		// reason.
		return create("jsonConvertError", ResManager.getLocaleString("JSON\u8f6c\u6362\u51fa\u9519\uff0c\u539f\u56e0: %s", "WFErrorCode_25",
				"bos-wf-engine"));
	}

	public static ErrorCode startEventInitError() {
		return create("startEventInitError",
				ResManager.getLocaleString("\u5f00\u59cb\u8282\u70b9\u521d\u59cb\u5316\u51fa\u9519!\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_26", "bos-wf-engine"));
	}

	public static ErrorCode publishSubProcessError() {
		return create("publishSubProcessError",
				ResManager.getLocaleString("\u5b50\u6d41\u7a0b\u53d1\u5e03\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_27", "bos-wf-engine"));
	}

	public static ErrorCode procInstIdOrBillIdIsNullError() {
		// Generic prefix with one %s; key "bos.wf.procInstIdOrBillIdIsNullError".
		return create("procInstIdOrBillIdIsNullError",
				ResManager.getLocaleString("\u6d41\u7a0b\u5b9e\u4f8bID\u6216\u4e1a\u52a1\u5355\u636eID\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_28", "bos-wf-engine"));
	}

	public static ErrorCode idIsNull() {
		// Key "bos.wf.idIsNull"; the "SQL" prefix of the text is fixed and one %s is left for
		// detail.
		return create("idIsNull",
				ResManager.getLocaleString("SQL\u8fc7\u6ee4\u6761\u4ef6\u6709\u9519\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_29", "bos-wf-engine"));
	}

	// -- util error code ---

	public static final ErrorCode transferToEntityError() {
		// Declared final, but as a static method that only prevents hiding by a subclass, and the
		// private constructor already blocks subclassing. The key is
		// "bos.wf.transferToEntityError".
		return create("transferToEntityError",
				ResManager.getLocaleString("\u8f6c\u6362\u5b9e\u4f53\u65f6\u51fa\u9519\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_30", "bos-wf-engine"));
	}

	public static ErrorCode findBussinessObjectError() {
		return create("findBussinessObjectError", ResManager.getLocaleString("\u67e5\u8be2\u4e1a\u52a1\u5bf9\u8c61\u65f6\u51fa\u9519\uff0c\u539f\u56e0:%s",
				"WFErrorCode_31", "bos-wf-engine"));
	}

	public static ErrorCode circulateParserError() {
		// The text has one positional %1$s. After admin-language resolution it is filled with
		// WfConfigurationUtil.getCirculationName(), and the String overload of create builds
		// "bos.wf.circulateParserError" with no specifier left.
		LocaleString message = ResManager.getLocaleString("\u81ea\u52a8%1$s\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u539f\u56e0\uff1a",
				"WFErrorCode_104", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);
        return create("circulateParserError", String.format(adminLangError,
                WfConfigurationUtil.getCirculationName()));
	}

	public static ErrorCode processInContinuingFlow() {
		// Addressing family: createAddressingProcessErrorCode prefixes "bos.wf.addressing."; one
		// %s inside brackets names the business object.
		return createAddressingProcessErrorCode("processInContinuingFlow", ResManager.getLocaleString(
				"\u5f53\u524d\u4e1a\u52a1\u5bf9\u8c61[%s]\u5bf9\u5e94\u7684\u6d41\u7a0b\u6b63\u5728\u6d41\u8f6c\u4e2d,\u6216\u8005\u5df2\u7ecf\u53d1\u751f\u5f02\u5e38\u3002", "WFErrorCode_32", "bos-wf-engine"));
	}

	public static ErrorCode wrongParameterOnAddressProcess() {
		// Addressing family, one %s; key "bos.wf.addressing.wrongParameterOnAddressProcess".
		return createAddressingProcessErrorCode("wrongParameterOnAddressProcess",
				ResManager.getLocaleString("\u6d41\u7a0b\u5bfb\u5740\u65f6\u8f93\u5165\u53c2\u6570\u5b58\u5728\u7a7a\u503c\uff0c\u539f\u56e0:%s", "WFErrorCode_33", "bos-wf-engine"));
	}

	public static ErrorCode taskHasBeenHandled() {
		// Addressing family; the %s in brackets takes the task identifier, and the key is
		// "bos.wf.addressing.taskHasBeenHandled".
		return createAddressingProcessErrorCode("taskHasBeenHandled",
				ResManager.getLocaleString("\u4efb\u52a1[%s]\u53ef\u80fd\u5df2\u7ecf\u88ab\u5904\u7406\u5b8c\u6210\u3002", "WFErrorCode_34", "bos-wf-engine"));
	}

    public static ErrorCode getMainProcessFromBpmnModel() {
        // Generic prefix, one %s; the "BpmnModel" literal is part of the resource text.
        return create("getMainProcessFromBpmnModel",
            ResManager.getLocaleString("\u4eceBpmnModel\u4e2d\u89e3\u6790\u4e3b\u6d41\u7a0b\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_35", "bos-wf-engine"));
    }

	public static final ErrorCode addressProcessUnknowException() {
		// Another static final factory under the generic prefix, with one %s; key
		// "bos.wf.addressProcessUnknowException".
		return create("addressProcessUnknowException",
				ResManager.getLocaleString("\u6d41\u7a0b\u5bfb\u5740\u65f6\u53d1\u9001\u5f02\u5e38\uff0c\u539f\u56e0:%s", "WFErrorCode_36", "bos-wf-engine"));
	}

	public static ErrorCode processIsRunningException() {
		// Generic prefix; the single trailing %s takes the business key. The sibling factories
		// down to addressMsgOtherOperationJobException follow the same pattern with their own
		// keys.
		return create("processIsRunningException",
				ResManager.getLocaleString("\u5f53\u524d\u6d41\u7a0b\u6b63\u5728\u8fd0\u884c\uff0c\u5b9a\u65f6\u7b49\u5f85\u8fd0\u884c\u5b8c\u6210\u540e\u6267\u884c\uff0c\u4e1a\u52a1\u4e3b\u952e:%s", "WFErrorCode_37",
						"bos-wf-engine"));
	}

	public static ErrorCode processIsStartingException() {
		return create("processIsStartingException",
				ResManager.getLocaleString("\u5f53\u524d\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\u4e2d\uff0c\u5b9a\u65f6\u7b49\u5f85\u5b8c\u6210\u4e4b\u540e\u624d\u80fd\u8fd0\u884c\uff0c\u4e1a\u52a1\u4e3b\u952e:%s", "WFErrorCode_38",
						"bos-wf-engine"));
	}

	public static ErrorCode addressMsgAddJobException() {
		return create("addressMsgAddJobException",
				ResManager.getLocaleString("\u5f53\u524d\u5bfb\u5740\u6d88\u606f\u6b63\u5728\u8fd0\u884c\u4e2d\uff0c\u5b9a\u65f6\u7b49\u5f85\u5b8c\u6210\u4e4b\u540e\u624d\u80fd\u8fd0\u884c\uff0c\u4e1a\u52a1\u4e3b\u952e:%s", "WFErrorCode_39",
						"bos-wf-engine"));
	}

    public static ErrorCode addressMsgOtherOperationJobException() {
        return create("addressMsgOtherOperationJobException",
            ResManager.getLocaleString("\u5f53\u524d\u5355\u636e\u7684\u53e6\u5916\u4e00\u4e2a\u5de5\u4f5c\u6d41\u6d88\u606f\u6b63\u5728\u5904\u7406\u4e2d\uff0c\u5b9a\u65f6\u7b49\u5f85\u5b8c\u6210\u4e4b\u540e\u624d\u80fd\u8fd0\u884c\uff0c\u4e1a\u52a1\u4e3b\u952e:%s", "WFErrorCode_40",
                "bos-wf-engine"));
    }

    public static ErrorCode asyncYunzhijiaGroupJobException() {
        // Generic prefix with no specifier; "YunzhijiaGroupJob" is fixed ASCII inside the text.
        return create("asyncYunzhijiaGroupJobException",
            ResManager.getLocaleString("YunzhijiaGroupJob\u5c1d\u8bd5\u521b\u5efa\u7fa4\u7ec4\u65f6\u53d1\u751f\u5f02\u5e38\u3002",
                "WFErrorCode_41", "bos-wf-engine"));
    }

	public static ErrorCode eventArgsParseJsonError() {
		// The key is "conditionParseError", the same code conditionParseError() produces below.
		// The two can only be told apart by their message text, not by code.
		return create("conditionParseError",
				ResManager.getLocaleString("\u4e1a\u52a1\u4e8b\u4ef6\u4e2d\u5fc3\u53c2\u6570\u683c\u5f0f\u5316\u5f02\u5e38\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_116", "bos-wf-engine"));
	}

	public static ErrorCode bizEventError() {
		// Generic prefix, one %s; key "bos.wf.bizEventError".
		return create("bizEventError", ResManager.getLocaleString("\u4e1a\u52a1\u4e8b\u4ef6\u4e2d\u5fc3\u5f02\u5e38\uff0c\u539f\u56e0\uff1a%s",
				"WFErrorCode_117", "bos-wf-engine"));
	}

	// --流程条件
	public static ErrorCode conditionParseError() {
		// Shares the code "bos.wf.conditionParseError" with eventArgsParseJsonError; its resource
		// entry differs, so only the text distinguishes them.
		return create("conditionParseError", ResManager.getLocaleString("\u6761\u4ef6\u89c4\u5219\u8868\u8fbe\u5f0f\u89e3\u6790\u9519\u8bef\uff0c\u539f\u56e0\uff1a %s",
				"WFErrorCode_42", "bos-wf-engine"));
	}

	public static ErrorCode conditionSaveError() {
		// Generic prefix, one %s; key "bos.wf.conditionSaveError".
		return create("conditionSaveError", ResManager.getLocaleString("\u6761\u4ef6\u89c4\u5219\u8868\u8fbe\u5f0f\u4fdd\u5b58\u9519\u8bef\uff0c\u539f\u56e0\uff1a %s",
				"WFErrorCode_43", "bos-wf-engine"));
	}

	// 工作流异常 engine error
	public static ErrorCode engineError() {
		// Generic prefix with one %s; key "bos.wf.engineError".
		return create("engineError",
				ResManager.getLocaleString("\u5de5\u4f5c\u6d41\u8fd0\u884c\u9519\u8bef\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_103", "bos-wf-engine"));
	}

	public static ErrorCode precomputorError(IPreComputorRecordItem node) {
		// The node must be non-null and getErrMsg() must return non-null, or a
		// NullPointerException is thrown here. The String from getLocaleValue goes through the
		// String overload, so no admin-language step is applied.
		return create("precomputorError", node.getErrMsg().getLocaleValue());
	}

	// --查看流程图接口

	public static ErrorCode viewFlowchartBillIdError() {
		// The key is "viewFlowchartBillIdIsNull", not the method name; the text has no specifier,
		// and "billId" appears as fixed ASCII.
		return create("viewFlowchartBillIdIsNull",
				ResManager.getLocaleString("\u4f7f\u7528\u67e5\u770b\u6d41\u7a0b\u56fe\u63a5\u53e3\u5fc5\u987b\u4f20\u9012 billId \u53c2\u6570!", "WFErrorCode_45", "bos-wf-engine"));
	}

	public static ErrorCode illegAlargumentException() {
		// Generic prefix, one %s; the key keeps the method's spelling,
		// "bos.wf.illegAlargumentException".
		return create("illegAlargumentException",
				ResManager.getLocaleString("\u975e\u6cd5\u53c2\u6570\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_46", "bos-wf-engine"));
	}

	public static ErrorCode withdrawError() {
		// Produces "bos.wf.withdrawError", the same code as withdrawErrorWithMessage. This variant
		// has no specifier, so it is final once resolved.
		return create("withdrawError", ResManager.getLocaleString("\u5355\u636e\u5df2\u7ecf\u8fdb\u5165\u6d41\u7a0b\uff0c\u4e14\u540e\u7eed\u4efb\u52a1\u5df2\u5904\u7406\uff0c\u4e0d\u80fd\u64a4\u56de!",
				"WFErrorCode_47", "bos-wf-engine"));
	}

	public static ErrorCode withdrawErrorWithMessage() {
		// Shares "bos.wf.withdrawError" with withdrawError, but this resource text carries one %s
		// for the reason.
		return create("withdrawError", ResManager.getLocaleString("\u64a4\u56de\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_48",
				"bos-wf-engine"));
	}

	public static ErrorCode findhiActivitInstanceIsNull() {
		// Generic prefix, one %s; key "bos.wf.findhiActivitInstanceIsNull".
		return create("findhiActivitInstanceIsNull", ResManager.getLocaleString("\u67e5\u627e\u5386\u53f2\u6d3b\u52a8\u5b9e\u4f8b\u65f6\u4e3a\u7a7a\uff0c\u539f\u56e0\uff1a%s",
				"WFErrorCode_49", "bos-wf-engine"));
	}

	public static ErrorCode withdrawLater() {
		// Generic prefix, specifier-free; key "bos.wf.withdrawLater".
		return create("withdrawLater", ResManager.getLocaleString("\u6d41\u7a0b\u4ecd\u5728\u6267\u884c\u4e2d\uff0c\u8bf7\u7a0d\u540e\u64a4\u56de\u3002",
				"WFErrorCode_50", "bos-wf-engine"));
	}

	public static ErrorCode processSuspend() {
		// Generic prefix; one %s follows an ASCII comma in the text.
		return create("processSuspend", ResManager.getLocaleString("\u6d41\u7a0b\u5df2\u7ecf\u6302\u8d77,%s",
				"WFErrorCode_51", "bos-wf-engine"));
	}

	public static ErrorCode processend() {
		// Generic prefix, no specifier; key "bos.wf.processend" is all lower case.
		return create("processend", ResManager.getLocaleString("\u6d41\u7a0b\u5df2\u7ecf\u7ed3\u675f\uff0c\u4e0d\u80fd\u64a4\u56de\u3002",
				"WFErrorCode_52", "bos-wf-engine"));
	}

	public static ErrorCode findPreActivitInstance() {
		// Generic prefix; the single %s at the end names the current activity instance node.
		return create("findPreActivitInstance", ResManager.getLocaleString(
				"\u67e5\u627e\u4e0a\u4e00\u6d3b\u52a8\u5b9e\u4f8b\u8282\u70b9\u5f02\u5e38\uff0c\u5f53\u524d\u6d3b\u52a8\u5b9e\u4f8b\u8282\u70b9\uff1a%s", "WFErrorCode_53", "bos-wf-engine"));
	}

	public static ErrorCode emptyErrorCode() {
		// Generic prefix with a bare "%s" message, so the whole text is the caller's argument.
		return create("emptyErrorCode", "%s");
	}

	public static ErrorCode dispatchToDoError() {
		// Generic prefix, one %s; key "bos.wf.dispatchToDoError".
		return create("dispatchToDoError",
				ResManager.getLocaleString("\u53d1\u9001\u5f85\u529e\u5931\u8d25\u5f02\u5e38\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_54", "bos-wf-engine"));
	}

	public static ErrorCode updateBpmnModelDynamicPartialError() {
		// Generic prefix, one %s; "BpmnModel" is fixed text.
		return create("updateBpmnModelDynamicPartialError", ResManager.getLocaleString("\u66f4\u65b0BpmnModel\u52a8\u6001\u6a21\u578b\u51fa\u9519\uff0c\u539f\u56e0\uff1a %s",
				"WFErrorCode_55", "bos-wf-engine"));
	}

	// 配置方案 error code ----
	public static ErrorCode generateDiffsError() {
		// This group of diff-related factories uses the generic "bos.wf." prefix, not the
		// "bos.wf.config." family. Each one keeps one %s.
		return create("generateDiffsError",
				ResManager.getLocaleString("\u8ba1\u7b97\u914d\u7f6e\u65b9\u6848\u5dee\u91cf\u51fa\u9519\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_56", "bos-wf-engine"));
	}

	public static ErrorCode mergeDiffsError() {
		return create("mergeDiffsError",
				ResManager.getLocaleString("\u914d\u7f6e\u65b9\u6848\u5408\u6210\u5dee\u91cf\u51fa\u9519\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_57", "bos-wf-engine"));
	}

	public static ErrorCode fixArrayElementIdError() {
		return create("fixArrayElementIdError", ResManager.getLocaleString("\u4fee\u590d\u914d\u7f6e\u65b9\u6848\u5dee\u91cfID\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s",
				"WFErrorCode_58", "bos-wf-engine"));
	}

	public static ErrorCode jsonPatchToBpmnPatchError() {
		// Generic prefix, one %s; "JsonPatch" and "BpmnPatch" are fixed ASCII in the text.
		return create("jsonPatchToBpmnPatchError",
				ResManager.getLocaleString("JsonPatch\u8f6cBpmnPatch\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s", "WFErrorCode_59", "bos-wf-engine"));
	}

	/*
	 * MQ错误码
	 */
	public static ErrorCode sendMQException() {
		// Generic prefix, one %s at the end for the reason; key "bos.wf.sendMQException".
		return create("sendMQException", ResManager.getLocaleString(
				"\u53d1\u9001\u5f02\u6b65\u6d88\u606f\u5931\u8d25,\u53ef\u80fd\u53cd\u9988\u5f02\u5e38\uff0c\u4e5f\u53ef\u80fd\u53d1\u9001\u5f02\u5e38\uff0c\u9519\u8bef\u539f\u56e0:%s", "WFErrorCode_60", "bos-wf-engine"));
	}

	/*
	 * Job错误码
	 */
	public static ErrorCode deleteJobError() {
		// The key ends in "Exception" while the method ends in "Error": the code is
		// "bos.wf.deleteJobException". This also uses the generic prefix, not the job family.
		return create("deleteJobException",
				ResManager.getLocaleString("\u5220\u9664Job\u53d1\u751f\u5f02\u5e38\uff0c\u9519\u8bef\u539f\u56e0:%s", "WFErrorCode_61", "bos-wf-engine"));
	}

	public static ErrorCode updateJobError() {
		// Same naming split as deleteJobError: the code is "bos.wf.updateJobException" under the
		// generic prefix.
		return create("updateJobException",
				ResManager.getLocaleString("\u66f4\u65b0Job\u53d1\u751f\u5f02\u5e38\uff0c\u9519\u8bef\u539f\u56e0:%s", "WFErrorCode_62", "bos-wf-engine"));
	}

	public static ErrorCode autoTaskError() {
		// Generic prefix, one %s; key "bos.wf.autoTaskError".
		return create("autoTaskError",
				ResManager.getLocaleString("\u81ea\u52a8\u8282\u70b9\u5728\u6267\u884c\u8fc7\u7a0b\u4e2d\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u539f\u56e0:%s", "WFErrorCode_63", "bos-wf-engine"));
	}

	public static ErrorCode voteParticipantError() {
		// Generic prefix, specifier-free; key "bos.wf.voteParticipantError".
		return create("voteParticipantError",
				ResManager.getLocaleString("\u4f1a\u7b7e\u6295\u7968\u6a21\u5f0f\u65f6\uff0c\u53c2\u4e0e\u4eba\u81f3\u5c11\u9700\u8981\u4e24\u4e2a\u3002", "WFErrorCode_64", "bos-wf-engine"));
	}

	public static ErrorCode businessKeynullError() {
		// The single %s is the first token of the text, so the formatted message starts with the
		// caller's argument.
		return create("businessKeynullError",
				ResManager.getLocaleString("%s\u65f6\u4f20\u5165\u5355\u636eId\u4e3a\u7a7a\u3002", "WFErrorCode_65", "bos-wf-engine"));
	}

	public static ErrorCode cannotFindSignal() {
		// Generic prefix; the %s inside brackets takes the signal reference.
		return create("cannotFindSignal",
				ResManager.getLocaleString("\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u6d41\u7a0b\u4fe1\u53f7[%s]", "WFErrorCode_66", "bos-wf-engine"));
	}

	public static ErrorCode taskRuleAnalysisError() {
		// Generic prefix, one %s after a full-width colon; key "bos.wf.taskRuleAnalysisError".
		return create("taskRuleAnalysisError", ResManager.getLocaleString("\u8ba1\u7b97\u4efb\u52a1\u89c4\u5219\u65f6\u51fa\u9519,\u9519\u8bef\u539f\u56e0\uff1a%s",
				"WFErrorCode_67", "bos-wf-engine"));
	}

	// 运行时异常
	public static ErrorCode outSetError() {
		// Runtime family: createRuntimeErrorCode prefixes "bos.wf.runtime."; the %s in brackets
		// takes the node reference.
		return createRuntimeErrorCode("outSetError", ResManager.getLocaleString(
				"\u8282\u70b9[%s]\u51fa\u53e3\u8bbe\u7f6e\u4e3a\u201c\u53ea\u80fd\u4ece\u4e00\u6761\u7ebf\u6d41\u51fa\uff0c\u5f53\u6709\u6ee1\u8db3\u6761\u4ef6\u7684\u591a\u6761\u7ebf\u65f6\uff0c\u505c\u6b62\u6d41\u8f6c\uff0c\u73b0\u5728\u4e3a\u6ee1\u8db3\u6761\u4ef6\u7684\u4e3a\u591a\u6761\uff0c\u8bf7\u68c0\u67e5\u3002",
				"WFErrorCode_68", "bos-wf-engine"));
	}

	public static ErrorCode continueError() {
		// Runtime family, one %s; key "bos.wf.runtime.continueError".
		return createRuntimeErrorCode("continueError",
				ResManager.getLocaleString("\u6d41\u8f6c\u5f02\u5e38\uff0c\u539f\u56e0:%s", "WFErrorCode_69", "bos-wf-engine"));
	}

	// 配置 error code
	public static ErrorCode configurationError() {
		// Config family with a capitalised key, giving "bos.wf.config.ConfigurationError"; this is
		// the only config-family factory here.
		return createConfigErrorCode("ConfigurationError",
				ResManager.getLocaleString("\u83b7\u53d6\u914d\u7f6e\u4fe1\u606f\u5931\u8d25\uff0c\u539f\u56e0\uff1a %s", "WFErrorCode_70", "bos-wf-engine"));
	}

	/****** 消息相关错误码 Begin *****/
	// 通用
	public static ErrorCode getMessageServiceError() {
		// Message family: createErrorCodeForMessage prefixes "bos.wf.msg."; one %s for the reason.
		return createErrorCodeForMessage("getMessageServiceError", ResManager.getLocaleString(
				"\u89e3\u6790\u6d88\u606f\u670d\u52a1\u53d1\u751f\u9519\u8bef\uff0c\u539f\u56e0:%s", "WFErrorCode_71", "bos-wf-engine"));
	}

	public static ErrorCode buildMessageModelError() {
		return createErrorCodeForMessage("buildMessageModelError", ResManager.getLocaleString(
				"\u6784\u5efa\u6d88\u606f\u6a21\u578b\u65f6\u53d1\u751f\u9519\u8bef\uff0c\u539f\u56e0:%s", "WFErrorCode_72", "bos-wf-engine"));
	}

	public static ErrorCode messageJobHandlerException() {
		// Key "messageJobHandlerUnknownException" differs from the method name; the code is
		// "bos.wf.msg.messageJobHandlerUnknownException".
		return createErrorCodeForMessage("messageJobHandlerUnknownException", ResManager.getLocaleString(
				"\u5728\u6267\u884c\u5f02\u6b65\u6d88\u606f\u65f6\u51fa\u73b0\u5f02\u5e38\uff0c\u539f\u56e0:%s", "WFErrorCode_73", "bos-wf-engine"));
	}

	public static ErrorCode httpRequestError() {
		// Message family with a bare "%s" text, so the caller supplies the full message.
		return createErrorCodeForMessage("httpRequestError", "%s");
	}

	public static ErrorCode encodingException() {
		// Message family; the text starts with the fixed ASCII "url", and one %s follows a comma.
		return createErrorCodeForMessage("encodingException", ResManager.getLocaleString("url\u53c2\u6570\u7f16\u7801\u6216\u8005\u89e3\u7801\u9519\u8bef,%s",
				"WFErrorCode_74", "bos-wf-engine"));
	}

	// 用于云之家
	public static ErrorCode yzjAuthError() {
		// Message family, one %s. The yzj factories from here through yzjCheckUserOpenIdError each
		// use a distinct key under "bos.wf.msg.".
		return createErrorCodeForMessage("yzjAuthError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u83b7\u53d6\u6388\u6743\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_75", "bos-wf-engine"));
	}

	public static ErrorCode yzjDataError() {
		return createErrorCodeForMessage("yzjDataError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u83b7\u53d6 data \u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_76", "bos-wf-engine"));
	}

	public static ErrorCode yzjTicketInvalidError() {
		// The ASCII "ticket" is fixed in the text; one %s is left for the reason.
		return createErrorCodeForMessage("yzjTicketInvalidError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6 ticket \u65e0\u6548\uff0c\u539f\u56e0:%s", "WFErrorCode_77", "bos-wf-engine"));
	}

	public static ErrorCode httpRequestException() {
		// Message family; unlike httpRequestError, this one has resource text with one %s rather
		// than a bare specifier.
		return createErrorCodeForMessage("httpRequestException", ResManager.getLocaleString(
				"\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25\uff0c\u6267\u884c\u8fc7\u7a0b\u4e2d\u53d1\u751f\u4e86\u5f02\u5e38\u3002\u5177\u4f53\u539f\u56e0\uff1a%s", "WFErrorCode_78", "bos-wf-engine"));
	}

	public static ErrorCode httpRequestWrongResponse() {
		// Message family, one %s; key "bos.wf.msg.httpRequestWrongResponse", distinct from
		// httpRequestException.
		return createErrorCodeForMessage("httpRequestWrongResponse", ResManager.getLocaleString(
				"\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25\uff0c\u672a\u8fd4\u56de\u9884\u671f\u7684\u54cd\u5e94\u3002\u5177\u4f53\u539f\u56e0\uff1a%s", "WFErrorCode_79", "bos-wf-engine"));
	}

	public static ErrorCode yzjSendMessageError() {
		return createErrorCodeForMessage("yzjSendMessageError", ResManager.getLocaleString(
				"\u53d1\u9001\u4e91\u4e4b\u5bb6\u6d88\u606f\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_80", "bos-wf-engine"));
	}

	public static ErrorCode yzjCreateGroupError() {
		return createErrorCodeForMessage("yzjCreateGroupError", ResManager.getLocaleString(
				"\u521b\u5efa\u4e91\u4e4b\u5bb6\u7fa4\u7ec4\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_81", "bos-wf-engine"));
	}

	public static ErrorCode yzjAddToGroupError() {
		return createErrorCodeForMessage("yzjAddToGroupError", ResManager.getLocaleString(
				"\u5f80\u7fa4\u7ec4\u4e2d\u6dfb\u52a0\u65b0\u6210\u5458\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_82", "bos-wf-engine"));
	}

	public static ErrorCode yzjSendTodoError() {
		return createErrorCodeForMessage("yzjSendTodoError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u521b\u5efa\u5f85\u529e\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_83", "bos-wf-engine"));
	}

	public static ErrorCode yzjdealTodoError() {
		return createErrorCodeForMessage("yzjdealTodoError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u66f4\u6539\u4e3a\u5df2\u529e\u72b6\u6001\u65f6\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_84", "bos-wf-engine"));
	}

	public static ErrorCode yzjdeleteTodoError() {
		return createErrorCodeForMessage("yzjdeleteTodoError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u5220\u9664\u5f85\u529e\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_85", "bos-wf-engine"));
	}

	public static ErrorCode yzjcheckTodoError() {
		return createErrorCodeForMessage("yzjcheckTodoError", ResManager.getLocaleString("\u4e91\u4e4b\u5bb6\u5f02\u5e38\uff1a%s",
				"WFErrorCode_86", "bos-wf-engine"));
	}

	public static ErrorCode yzjsendMsgError() {
		// The key is "yzjsendTxtMsgError", not the method name, so the code is
		// "bos.wf.msg.yzjsendTxtMsgError".
		return createErrorCodeForMessage("yzjsendTxtMsgError", ResManager.getLocaleString(
				"\u4e91\u4e4b\u5bb6\u53d1\u9001\u6587\u672c\u6d88\u606f\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_87", "bos-wf-engine"));
	}

	public static ErrorCode yzjCheckUserOpenIdError() {
		// The %s sits in the middle of the text, between spaces, with "openId" following as fixed
		// ASCII.
		return createErrorCodeForMessage("yzjCheckUserOpenIdError",
				ResManager.getLocaleString("\u7528\u6237 %s \u6ca1\u6709openId", "WFErrorCode_122", "bos-wf-engine"));
	}

	// 用于邮件
	public static ErrorCode emailSendMsgError() {
		// Bare "%s" texts like this one skip the resource lookup and the admin-language step, so
		// the caller's argument is the complete message.
		return createErrorCodeForMessage("emailSendMsgError", "%s");
	}

	public static ErrorCode emailSendTodoError() {
		return createErrorCodeForMessage("emailSendTodoError", "%s");
	}

	// 短信
	public static ErrorCode smsSendMsgError() {
		return createErrorCodeForMessage("smsSendMsgError", "%s");
	}

	public static ErrorCode smsSendTodoError() {
		return createErrorCodeForMessage("smsSendTodoError", "%s");
	}

	// 钉钉
	public static ErrorCode dingdingMsgError() {
		// Key "dingdingSendMsgError" differs from the method name; the code is
		// "bos.wf.msg.dingdingSendMsgError".
		return createErrorCodeForMessage("dingdingSendMsgError", "%s");
	}

	// 微信企业号
	public static ErrorCode weixinqyMsgError() {
		// Key "weixinqySendMsgError"; bare "%s" message.
		return createErrorCodeForMessage("weixinqySendMsgError", "%s");
	}

	public static ErrorCode sendMsgErrorCode(String channel) {
		// The channel is embedded in the key. For example, channel "sms" gives "bos.wf.msg.[sms]
		// SendMsgError". A null channel is printed by String.format as "null", giving
		// "bos.wf.msg.[null] SendMsgError".
		return createErrorCodeForMessage(String.format("[%s] SendMsgError", channel), "%s");
	}

	public static ErrorCode weLinkCreateTodoError() {
		// Message family; "welink" is fixed lower-case ASCII in each of these four texts, each
		// with one %s after a full-width colon.
		return createErrorCodeForMessage("weLinkCreateTodoError", ResManager.getLocaleString(
				"welink\u521b\u5efa\u5f85\u529e\u5f02\u5e38\uff1a%s", "WFErrorCode_111", "bos-wf-engine"));
	}

	public static ErrorCode weLinkDealTodoError() {
		return createErrorCodeForMessage("weLinkDealTodoError", ResManager.getLocaleString(
				"welink\u5904\u7406\u5f85\u529e\u5f02\u5e38\uff1a%s", "WFErrorCode_112", "bos-wf-engine"));
	}

	public static ErrorCode weLinkDeleteTodoError() {
		return createErrorCodeForMessage("weLinkDeleteTodoError", ResManager.getLocaleString(
				"welink\u5220\u9664\u5f85\u529e\u5f02\u5e38\uff1a%s", "WFErrorCode_113", "bos-wf-engine"));
	}

	public static ErrorCode weLinkSendMsgError() {
		return createErrorCodeForMessage("weLinkSendMsgError", ResManager.getLocaleString(
				"welink\u63a8\u9001\u6d88\u606f\u5f02\u5e38\uff1a%s", "WFErrorCode_114", "bos-wf-engine"));
	}

	public static ErrorCode sendMsgWithoutContentError() {
		// A fixed English literal with no specifier, so the message is the same in every language
		// context.
		return createErrorCodeForMessage("sendMsgWithoutContentError", "messagecontent is blank");
	}

	public static ErrorCode dealMessageError() {
		// Message family with two positional specifiers: %1$s leads the text and %2$s follows near
		// the end.
		return createErrorCodeForMessage("dealMessageError", ResManager.getLocaleString(
					"%1$s\u6e20\u9053\u6807\u8bb0\u5df2\u8bfb\u5931\u8d25\uff0c\u539f\u56e0\u662f\uff1a%2$s", "WFErrorCode_150", "bos-wf-engine"));
	}

	public static ErrorCode sendWorkflowMsgError() {
		// Generic prefix, one %s at the end; key "bos.wf.sendWorkflowMsgError".
		return create("sendWorkflowMsgError",
				ResManager.getLocaleString("\u521b\u5efa\u5de5\u4f5c\u6d41\u6d88\u606f\u65f6\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u8fdb\u884c\u4e1a\u52a1\u64cd\u4f5c\u3002\u9519\u8bef\u4fe1\u606f:%s", "WFErrorCode_88", "bos-wf-engine"));
	}

	public static ErrorCode lockError() {
		// Uses the runtime family, so the code is "bos.wf.runtime.lockError"; "job" is fixed ASCII
		// in the text, with one %s.
		return createRuntimeErrorCode("lockError",
				ResManager.getLocaleString("\u9501\u5b9ajob\u5931\u8d25\uff0c\u539f\u56e0:%s", "WFErrorCode_89", "bos-wf-engine"));
	}

	/****** 消息相关错误码 End *****/

	public static ErrorCode noOutgoingSequenceError() {
		// Runtime family; the %s in brackets takes the node reference, and the key is
		// "bos.wf.runtime.noOutgoingSequenceError".
		return createRuntimeErrorCode("noOutgoingSequenceError",
				ResManager.getLocaleString("\u8282\u70b9[%s]\u6ca1\u6709\u5b9a\u4e49\u51fa\u53e3\u7ebf\u6216\u8005\u65e0\u6cd5\u8ba1\u7b97\u51fa\u51fa\u53e3\u7ebf\u3002", "WFErrorCode_90",
						"bos-wf-engine"));
	}

	// Job error code
	public static ErrorCode jobHandledError() {
		// Job family: createJobErrorCode prefixes "bos.wf.job.", so the short key gives
		// "bos.wf.job.handledError". The two positional specifiers sit inside brackets.
		return createJobErrorCode("handledError", ResManager.getLocaleString(
				"\u5224\u65adjob[%1$s]\u662f\u5426\u5df2\u7ecf\u88ab\u5904\u7406\u65f6\u51fa\u9519,\u9519\u8bef\u4fe1\u606f[%2$s]", "WFErrorCode_91", "bos-wf-engine"));
	}

	public static ErrorCode jobExecutingError() {
		// Job family, key "bos.wf.job.executeError", with two positional specifiers.
		return createJobErrorCode("executeError", ResManager.getLocaleString(
				"job[%1$s]\u6267\u884c\u8fc7\u7a0b\u4e2d\u51fa\u9519,\u9519\u8bef\u4fe1\u606f[%2$s]", "WFErrorCode_92", "bos-wf-engine"));
	}

	public static ErrorCode jobUnKnowError() {
		// Job family, key "bos.wf.job.unknowError"; a single %s inside brackets.
		return createJobErrorCode("unknowError", ResManager.getLocaleString(
				"job\u6267\u884c\u8fc7\u7a0b\u4e2d\u53d1\u751f\u672a\u77e5\u9519\u8bef,\u9519\u8bef\u4fe1\u606f[%s]", "WFErrorCode_93", "bos-wf-engine"));
	}

	public static ErrorCode deleteWfRoleError() {
		// Role deletion also uses the job prefix, giving "bos.wf.job.deleteWfRoleError"; one %s in
		// brackets.
		return createJobErrorCode("deleteWfRoleError",
				ResManager.getLocaleString("\u5220\u9664\u5de5\u4f5c\u6d41\u89d2\u8272\u9519\u8bef[%s]", "WFErrorCode_94", "bos-wf-engine"));
	}

	public static ErrorCode getToHandleTasksMessageError() {
		// Job family, one %s in brackets; key "bos.wf.job.getToHandleTasksMessageError".
		return createJobErrorCode("getToHandleTasksMessageError",
				ResManager.getLocaleString("\u83b7\u53d6\u5f85\u529e\u4efb\u52a1\u6d88\u606f\u51fa\u9519[%s]", "WFErrorCode_95", "bos-wf-engine"));
	}

	public static ErrorCode taskLockError() {
		// Task family, specifier-free; key "bos.wf.task.taskLockError".
		return createTaskErrorCode("taskLockError",
				ResManager.getLocaleString("\u5f53\u524d\u4efb\u52a1\u6b63\u5728\u88ab\u522b\u7684\u7528\u6237\u5904\u7406\u3002", "WFErrorCode_96", "bos-wf-engine"));
	}

	public static ErrorCode taskNotFound() {
		// Task family, no specifier; taskNotFound, taskCompleted and taskNotExist each have their
		// own key and resource entry.
		return createTaskErrorCode("taskNotFound", ResManager.getLocaleString("\u672a\u627e\u5230\u76f8\u5173\u4efb\u52a1\u3002",
				"WFErrorCode_97", "bos-wf-engine"));
	}

	public static ErrorCode taskCompleted() {
		return createTaskErrorCode("taskCompleted", ResManager.getLocaleString("\u4efb\u52a1\u5df2\u88ab\u5904\u7406\u3002",
				"WFErrorCode_164", "bos-wf-engine"));
	}

	public static ErrorCode completedTaskError() {
		// Task family; one %s sits between full-width punctuation.
		return createTaskErrorCode("completedTaskError", ResManager.getLocaleString("\u5b8c\u6210\u4efb\u52a1\u5f02\u5e38\uff0c%s\u3002",
				"WFErrorCode_148", "bos-wf-engine"));
	}
	
	public static ErrorCode taskUnFinished() {
		// Task family with two positional specifiers inside brackets; key
		// "bos.wf.task.taskUnFinished".
		return createTaskErrorCode("taskUnFinished", ResManager.getLocaleString("\u8282\u70b9[%1$s]\u7684\u4efb\u52a1[%2$s]\u8fd8\u672a\u5b8c\u6210\u3002",
				"WFErrorCode_98", "bos-wf-engine"));
	}

	public static ErrorCode taskRepeated() {
		// Same two-specifier layout as taskUnFinished under key "bos.wf.task.taskRepeated".
		return createTaskErrorCode("taskRepeated", ResManager.getLocaleString(
				"\u8282\u70b9[%1$s]\u7684\u4efb\u52a1[%2$s]\u8fd8\u5b58\u5728\u4efb\u52a1\uff0c\u4e0d\u80fd\u91cd\u590d\u751f\u6210\u3002", "WFErrorCode_99", "bos-wf-engine"));
	}

	public static ErrorCode taskNotExist() {
		return createTaskErrorCode("taskNotExist", ResManager.getLocaleString("\u672a\u627e\u5230\u76f8\u5173\u4efb\u52a1\uff0c\u6570\u636e\u5df2\u7ecf\u88ab\u5220\u9664\u3002",
				"WFErrorCode_100", "bos-wf-engine"));
	}

	public static ErrorCode decisionOptionsNotExist() {
		// Task family, specifier-free; key "bos.wf.task.decisionOptionsNotExist".
		return createTaskErrorCode("decisionOptionsNotExist", ResManager.getLocaleString("\u51b3\u7b56\u9879\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e",
				"WFErrorCode_126", "bos-wf-engine"));
	}

	public static ErrorCode sscApproverJumpError() {
		// Business-plugin family, "bos.wf.biz.sscApproverJumpError"; the text has no specifier.
		return createBizErrorCode("sscApproverJumpError", ResManager.getLocaleString(
				"\u5171\u4eab\u8282\u70b9\u6682\u65f6\u4e0d\u652f\u6301\u8df3\u8f6c,\u53ef\u4ee5\u5728\u5171\u4eab\u4e2d\u5fc3\u6253\u56de\u5904\u7406\u3002", "WFErrorCode_101", "bos-wf-engine"));
	}

	// -- 子流程异常

	public static ErrorCode subProcessException() {
		// Key is "subProcessError", so the code is "bos.wf.subProcessError"; one %s follows a
		// fixed prefix with a space.
		return create("subProcessError",
				ResManager.getLocaleString("\u5b50\u6d41\u7a0b %s", "WFErrorCode_118", "bos-wf-engine"));
	}

	/* 元数据error code */

	public static ErrorCode metaNotFoundError() {
		// The metadata helper uses the shorter "bos." prefix, giving "bos.metaNotFound", and
		// passes an empty message. The same holds for the two factories below.
		return createMetaErrorCode("metaNotFound", "");
	}

	public static ErrorCode entityMetaDataNotExistError() {
		return createMetaErrorCode("entityMetaDataNotExist", "");
	}

	public static ErrorCode appMetaDataNotExistError() {
		return createMetaErrorCode("appMetaDataNotExist", "");
	}

	/*
	 ******* private method ********
	 */

	private static ErrorCode create(String code, String message) {
		// The base String path: it only prefixes "bos.wf.". For example, code "dbQueryErrord"
		// becomes "bos.wf.dbQueryErrord", and the message is used untouched.
		return new ErrorCode("bos.wf." + code, message);
	}

	private static ErrorCode create(String code, ILocaleString message) {
		// The ILocaleString path: the message is first reduced to one language string by
		// getAdminLangError, then prefixed like the String overload. A null message therefore ends
		// up as "" rather than an exception.
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf." + code, adminLangError);
	}

	private static ErrorCode createMetaErrorCode(String code, String message) {
		// Prefix "bos." only, no "bos.wf.", so metadata codes sit outside the workflow namespace.
		return new ErrorCode("bos." + code, message);
	}

	private static ErrorCode createJobErrorCode(String code, String message) {
		// Job family prefix "bos.wf.job."; the String variant keeps the message as given.
		return new ErrorCode("bos.wf.job." + code, message);
	}

	private static ErrorCode createJobErrorCode(String code, ILocaleString message) {
		// Resolves the text through getAdminLangError before applying the job prefix, like every
		// LocaleString overload below.
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.job." + code, adminLangError);
	}

	// RPA相关
	private static ErrorCode createRPAErrorCode(String code, String message) {
		// RPA family prefix "bos.wf.rpa.".
		return new ErrorCode("bos.wf.rpa." + code, message);
	}

	private static ErrorCode createRPAErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.rpa." + code, adminLangError);
	}

	// 消息相关
	private static ErrorCode createErrorCodeForMessage(String code, String message) {
		// Message family prefix "bos.wf.msg.". Some callers in the class pass bare "%s" texts
		// through this overload.
		return new ErrorCode("bos.wf.msg." + code, message);
	}

	private static ErrorCode createErrorCodeForMessage(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.msg." + code, adminLangError);
	}

	// 配置相关
	private static ErrorCode createConfigErrorCode(String code, String message) {
		// Config family prefix "bos.wf.config.".
		return new ErrorCode("bos.wf.config." + code, message);
	}

	private static ErrorCode createConfigErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.config." + code, adminLangError);
	}

	// 运行时消息
	private static ErrorCode createRuntimeErrorCode(String code, String message) {
		// Runtime family prefix "bos.wf.runtime.".
		return new ErrorCode("bos.wf.runtime." + code, message);
	}

	private static ErrorCode createRuntimeErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.runtime." + code, adminLangError);
	}

	// 流程引擎状态
	private static ErrorCode createEngineStateErrorCode(String code, String message) {
		// Engine-state family prefix "bos.wf.engineState.". Only camelCase here keeps the capital
		// S in the key.
		return new ErrorCode("bos.wf.engineState." + code, message);
	}

	private static ErrorCode createEngineStateErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.engineState." + code, adminLangError);
	}

	/**
	 * Addressing family prefix "bos.wf.addressing.".
	 */
	private static ErrorCode createAddressingProcessErrorCode(String code, String message) {
		return new ErrorCode("bos.wf.addressing." + code, message);
	}

	private static ErrorCode createAddressingProcessErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.addressing." + code, adminLangError);
	}

	// 工作流参与人解析
	private static ErrorCode createParticipantErrorCode(String code, String message) {
		// Participant family prefix "bos.wf.participant.".
		return new ErrorCode("bos.wf.participant." + code, message);
	}

	private static ErrorCode createParticipantErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.participant." + code, adminLangError);
	}

	// 业务插件错误码
	private static ErrorCode createBizErrorCode(String code, String message) {
		// Business-plugin family prefix "bos.wf.biz.".
		return new ErrorCode("bos.wf.biz." + code, message);
	}

	private static ErrorCode createBizErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.biz." + code, adminLangError);
	}

	// 任务
	private static ErrorCode createTaskErrorCode(String code, String message) {
		// Task family prefix "bos.wf.task.". The formatting factories such as
		// participantExistForTransferError reach this String variant with already-resolved text.
		return new ErrorCode("bos.wf.task." + code, message);
	}

	private static ErrorCode createTaskErrorCode(String code, ILocaleString message) {
		String adminLangError = getAdminLangError(message);
		return new ErrorCode("bos.wf.task." + code, adminLangError);
	}

	public static ErrorCode businessOperationError() {
		// Biz family with two positional specifiers: %1$s inside full-width quotes, %2$s after the
		// colon.
		return createBizErrorCode("businessOperationError", ResManager
				.getLocaleString("\u6267\u884c\u4e1a\u52a1\u64cd\u4f5c\uff1a\u201c%1$s\u201d\u65f6\uff0c\u53d1\u751f\u5f02\u5e38\u3002\u539f\u56e0\uff1a %2$s", "WFErrorCode_105", "bos-wf-engine"));
	}

	// 流程
	public static ErrorCode parseFreeFlowProcessError() {
		// Uses the task prefix although it concerns model parsing; the text has no specifier.
		return createTaskErrorCode("parseFreeFlowProcessError",
				ResManager.getLocaleString("\u89e3\u6790\u81ea\u7531\u6d41\u7a0b\u6a21\u578b\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u6d41\u7a0b\u53c2\u6570\u662f\u5426\u6b63\u786e!", "WFErrorCode_115", "bos-wf-engine"));
	}

	public static ErrorCode objectNotFoundError() {
		// Generic prefix with two positional specifiers separated by a comma; key
		// "bos.wf.objectNotFoundError".
		return create("objectNotFoundError",
				ResManager.getLocaleString("\u4e1a\u52a1\u5bf9\u8c61\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664,\u67e5\u8be2\u4e0d\u5230:%1$s,%2$s", "WFErrorCode_121", "bos-wf-engine"));
	}

	// 限制流转
	public static ErrorCode stopProcessWhenNextPersonEmptyConfigError() {
		// Runtime family, specifier-free; key
		// "bos.wf.runtime.stopProcessWhenNextPersonEmptyConfigError".
		return createRuntimeErrorCode("stopProcessWhenNextPersonEmptyConfigError", ResManager.getLocaleString(
				"\u6d41\u7a0b\u6307\u5b9a\u8282\u70b9\u53c2\u4e0e\u4eba\u914d\u7f6e\u6709\u8bef\u3002", "WFErrorCode_127", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenNextPersonEmptyError() {
		// The key starts with a capital S, "bos.wf.runtime.StopProcessWhenNextPersonEmptyError";
		// two positional specifiers sit inside brackets.
		return createRuntimeErrorCode("StopProcessWhenNextPersonEmptyError", ResManager.getLocaleString(
				"\u4e0b\u4e00\u6b65\u8282\u70b9\u53c2\u4e0e\u4eba\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u8fdb\u5165\u6d41\u7a0b\uff0c\u8bf7\u8054\u7cfb\u6d41\u7a0b\u7ba1\u7406\u5458\u3002\u8be6\u7ec6\u4fe1\u606f\uff1a\u6d41\u7a0b\u7f16\u7801[%1$s]\uff0c\u8282\u70b9\u540d\u79f0[%2$s]\u3002", "WFErrorCode_123",
				"bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyNotNodes() {
		// This and the next two factories all produce "bos.wf.runtime.checkAssignPersonRul"; only
		// their resource texts differ. None has a specifier.
		return createRuntimeErrorCode(
				"checkAssignPersonRul",
				ResManager.getLocaleString("\u5f53\u524d\u8282\u70b9\u672a\u914d\u7f6e\u8981\u6307\u5b9a\u4eba\u5458\u7684\u540e\u7eed\u8282\u70b9\uff0c\u8bf7\u8054\u7cfb\u6d41\u7a0b\u7ba1\u7406\u5458\u3002", "WFErrorCode_136",
						"bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyNotSingle() {
		return createRuntimeErrorCode("checkAssignPersonRul", ResManager.getLocaleString(
				"\u8282\u70b9\u53c2\u4e0e\u4eba\u591a\u4e8e\u4e00\u4eba\u65f6\u4e0d\u5141\u8bb8\u63d0\u4ea4,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u4fee\u6539\u8282\u70b9\u53c2\u4e0e\u4eba\u63a7\u5236\u7b56\u7565\u3002", "WFErrorCode_125", "bos-wf-engine"));
	}

	public static ErrorCode stopProcessWhenAfterPersonStrategyIsEmpty() {
		return createRuntimeErrorCode("checkAssignPersonRul", ResManager.getLocaleString(
				"\u8282\u70b9\u53c2\u4e0e\u4eba\u4e3a\u7a7a\u65f6\u4e0d\u5141\u8bb8\u63d0\u4ea4,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u4fee\u6539\u8282\u70b9\u53c2\u4e0e\u4eba\u63a7\u5236\u7b56\u7565\u3002", "WFErrorCode_128", "bos-wf-engine"));
	}

	/**
	 * 单据界面属性配置没有元数据
	 * 
	 */
	public static ErrorCode billPageAttributeConfigErrorForMetadataNotExist() {
		// Generic prefix, one %s; key "bos.wf.billPageAttributeConfigErrorForMetadataNotExist".
		return create("billPageAttributeConfigErrorForMetadataNotExist", ResManager.getLocaleString(
				"\u8bf7\u914d\u7f6e%s\u7684\u5143\u6570\u636e\u3002", "WFErrorCode_129", "bos-wf-engine"));
	}

	public static ErrorCode existsSameEntityMBSummaryError(String mBillSummaryCfgNumbers) {
		// The resolved text's single %s is filled with the given numbers string before the String
		// overload of create builds "bos.wf.sameEntityMobileBillSummaryCfgExist". A null argument
		// appears as "null".
		LocaleString message = ResManager.getLocaleString("\u5355\u636e\u6458\u8981\u8bbe\u7f6e\u3010%s\u3011\u5df2\u7ecf\u5b58\u5728",
                "WFErrorCode_131", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);
        return create("sameEntityMobileBillSummaryCfgExist", String.format(adminLangError,
            mBillSummaryCfgNumbers));
	}

	public static ErrorCode existsNotSameEntityMBSummaryError(String notSamemBillSummaryCfgNumbers) {
        // Same flow as existsSameEntityMBSummaryError, with the key
        // "notSameEntityMobileBillSummaryCfgExist" and its own resource entry.
        LocaleString message = ResManager.getLocaleString(
                "\u5355\u636e\u6458\u8981\u8bbe\u7f6e\u3010%s\u3011\u5df2\u7ecf\u5b58\u5728\uff0c\u4f46\u5bf9\u5e94\u7684\u5355\u636e\u5b9e\u4f53\u6216\u6458\u8981\u6a21\u677f\u4e0d\u76f8\u540c",
                "WFErrorCode_132", "bos-wf-engine");
        String adminLangError = getAdminLangError(message);

        return create("notSameEntityMobileBillSummaryCfgExist", String.format(adminLangError,
            notSamemBillSummaryCfgNumbers));
    }

	public static ErrorCode participantIsNullForCoordinateError() {
		// Resolves to admin-language text and runs it through String.format with
		// WfConfigurationUtil.getCoordinateName() before building a task-prefixed code.
		LocaleString message = ResManager.getLocaleString("\u534f\u529e\u53c2\u4e0e\u4eba\u4e3a\u7a7a\u3002",
                "WFErrorCode_133", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);
        return createTaskErrorCode("participantIsNullForCoordinateError",
				String.format(adminLangError, WfConfigurationUtil.getCoordinateName()));
	}

	public static ErrorCode existsMutualDelegateError(String assignorName, String trusteeName) {
		// The text uses three positional specifiers, and the format call passes trusteeName for
		// both %2$s and %3$s. With assignor "A" and trustee "B", the slots receive A, B, B.
		LocaleString message = ResManager.getLocaleString(
                "\u3010%1$s\u3011\u5df2\u7ecf\u4e3a\u3010%2$s\u3011\u7684\u53d7\u6258\u4eba\uff0c\u4e0d\u80fd\u518d\u59d4\u6258\u3010%3$s\u3011\u3002", "WFErrorCode_134", "bos-wf-engine");
		String adminLangError = getAdminLangError(message);
        return create("existsMutualDelegate", String.format(adminLangError, assignorName, trusteeName, trusteeName));
    }

    public static ErrorCode existsDelegateRingError(String assignorName, String trusteeName) {
        // Two positional specifiers, filled in order with assignorName then trusteeName after
        // admin-language resolution; the resulting code is "bos.wf.existsDelegateRing".
        LocaleString message = ResManager.getLocaleString(
                "\u3010%1$s\u3011\u4e0d\u80fd\u59d4\u6258\u3010%2$s\u3011\uff0c\u539f\u56e0\uff1a\u59d4\u6258\u8bbe\u7f6e\u4e0d\u80fd\u5f62\u6210\u59d4\u6258\u5173\u7cfb\u4e4b\u95f4\u7684\u95ed\u73af\uff0c\u5982\uff1aA\u59d4\u6258B\uff0cB\u59d4\u6258C\uff0c\u6b64\u65f6C\u4e0d\u80fd\u59d4\u6258A\u3002",
                "WFErrorCode_135", "bos-wf-engine");
        String adminLangError = getAdminLangError(message);
        return create("existsDelegateRing", String.format(adminLangError, assignorName, trusteeName));
    }

	public static ErrorCode bizTraceNoDuplicated() {
		// Three positional specifiers, labelled in the text as entityNumber, businessKey and
		// bizTraceNo, in that order; none is filled here.
		return create(
				"bizTraceNoDuplicated",
				ResManager
						.getLocaleString(
								"\u4e1a\u52a1\u8ddf\u8e2a\u53f7\u91cd\u590d\uff0c\u8bf7\u5728\u5355\u636e\u6d41\u7a0b\u5c5e\u6027\u8bbe\u7f6e\u4e2d\u68c0\u67e5\u4e1a\u52a1\u8ddf\u8e2a\u53f7\u8bbe\u7f6e\u3002entityNumber: %1$s, businessKey: %2$s, bizTraceNo: %3$s",
								"WFErrorCode_124", "bos-wf-engine"));
	}

	public static ErrorCode aggregationError() {
		// Uses the key "botpCalcExcpetion", the same code botpCalcExcpetion() returns. Its text
		// has one %s, against seven positional specifiers there.
		return create(
				"botpCalcExcpetion",
				ResManager
						.getLocaleString(
								"\u6570\u636e\u805a\u5408\u51fa\u73b0\u5f02\u5e38\uff0c\u539f\u56e0%s",
								"WFErrorCode_163",
								"bos-wf-engine"));
	}

	public static ErrorCode botpCalcExcpetion() {
		// Seven positional specifiers, %1$s through %7$s, all left for the caller; code
		// "bos.wf.botpCalcExcpetion".
		return create(
				"botpCalcExcpetion",
				ResManager
						.getLocaleString(
								"BOTP\u8f6c\u6362\u65f6\u51fa\u73b0\u5f02\u5e38\uff0c\u8f6c\u6362\u7c7b\u578b[%1$s],\u6e90\u5355[%2$s-%3$s],\u76ee\u6807\u5355[%4$s],\u6e90\u8282\u70b9[%5$s],\u76ee\u6807\u8282\u70b9[%6$s],\u9519\u8bef\u539f\u56e0:[%7$s]",
								"WFErrorCode_151",
								"bos-wf-engine"));
	}

	public static ErrorCode billCalcExcpetion() {
		// Same seven-slot layout as botpCalcExcpetion but a separate key,
		// "bos.wf.billCalcExcpetion".
		return create(
				"billCalcExcpetion",
				ResManager
						.getLocaleString(
								"\u5355\u636e\u8ba1\u7b97\u65f6\u51fa\u73b0\u5f02\u5e38\uff0c\u8f6c\u6362\u7c7b\u578b[%1$s],\u6e90\u5355[%2$s-%3$s],\u76ee\u6807\u5355[%4$s],\u6e90\u8282\u70b9[%5$s],\u76ee\u6807\u8282\u70b9[%6$s],\u9519\u8bef\u539f\u56e0:[%7$s]",
								"WFErrorCode_152",
								"bos-wf-engine"));
	}

	public static ErrorCode targetBillFilterException() {
		// Five positional specifiers in brackets, left unfilled; code
		// "bos.wf.targetBillFilterException".
		return create(
				"targetBillFilterException",
				ResManager
						.getLocaleString(
								"\u76ee\u6807\u5355\u8fc7\u6ee4\u5f02\u5e38\uff0c\u6ca1\u6709\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u5355\u636e\uff0c\u8bf7\u68c0\u67e5\u76ee\u6807\u5355\u8fc7\u6ee4\u6761\u4ef6\u914d\u7f6e\u3002\u5355\u636e\u8ba1\u7b97\u7c7b\u578b[%1$s]\uff0c\u8fc7\u6ee4\u6761\u4ef6\u5b9e\u4f53\u7f16\u7801[%2$s]\uff0c\u8fc7\u6ee4\u6761\u4ef6[%3$s]\uff0c\u8fc7\u6ee4\u4e4b\u524d\u7684\u6570\u91cf[%4$s]\uff0c\u8fc7\u6ee4\u540e\u7684\u6570\u91cf[%5$s]",
								"WFErrorCode_162",
								"bos-wf-engine"));
	}
    public static ErrorCode entityNotMatchError() {
        // Three positional specifiers in brackets; code "bos.wf.entityNotMatchError".
        return create("entityNotMatchError",
                ResManager.getLocaleString("\u6d41\u8f6c\u5355\u636e[%1$s]\u548c\u76ee\u6807\u8282\u70b9[%2$s]\u5355\u636e[%3$s]\u4e0d\u4e00\u81f4,\u53ef\u80fd\u672a\u914d\u7f6e\u5355\u636e\u8ba1\u7b97\u6216\u5355\u636e\u8f6c\u6362", "WFErrorCode_153",
                        "bos-wf-engine"));
    }

    public static ErrorCode taskSuspendedError() {
        // The text comes as a String from WFMultiLangConstants, so it bypasses getAdminLangError;
        // code "bos.wf.taskSuspendedError".
        return create("taskSuspendedError", WFMultiLangConstants.getTaskSuspendedInfo());
    }

	public static ErrorCode createProcessNotExistError() {
		// Key "processNotExistError" differs from the method name; the code is
		// "bos.wf.processNotExistError", with two positional specifiers.
		return create("processNotExistError",
				ResManager.getLocaleString("\u8282\u70b9[%1$s]\u7ed1\u5b9a\u7684\u5b50\u6d41\u7a0b[%2$s]\u4e0d\u5b58\u5728.", "WFErrorCode_154",
						"bos-wf-engine"));
	}

	public static ErrorCode createProcessEmptyError() {
		// Generic prefix with one %s in brackets; key "bos.wf.createProcessEmptyError".
		return create("createProcessEmptyError",
				ResManager.getLocaleString("\u8282\u70b9[%s]\u672a\u7ed1\u5b9a\u6d41\u7a0b.", "WFErrorCode_140", "bos-wf-engine"));
	}

	public static ErrorCode createEngineSuspendError() {
		// Generic prefix, specifier-free; key "bos.wf.createEngineSuspendError".
		return create("createEngineSuspendError",
				ResManager.getLocaleString("\u6d41\u7a0b\u5df2\u7ecf\u6302\u8d77\uff0c\u4e0d\u80fd\u6dfb\u52a0\u4fe1\u606f.", "WFErrorCode_143", "bos-wf-engine"));
	}

	public static ErrorCode billCalcEmptyExcpetion() {
		// Seven positional specifiers in the same order as billCalcExcpetion, under key
		// "bos.wf.billCalcEmptyExcpetion".
		return create(
				"billCalcEmptyExcpetion",
				ResManager
						.getLocaleString(
								"\u672a\u8ba1\u7b97\u51fa\u76ee\u6807\u5355\uff0c\u8f6c\u6362\u7c7b\u578b[%1$s],\u6e90\u5355[%2$s-%3$s],\u76ee\u6807\u5355[%4$s],\u6e90\u8282\u70b9[%5$s],\u76ee\u6807\u8282\u70b9[%6$s],\u9519\u8bef\u539f\u56e0:[%7$s]",
								"WFErrorCode_155",
								"bos-wf-engine"));
	}

	public static ErrorCode cannotCloseAuditFlowTask(){
		// Generic prefix; one %s in brackets; key "bos.wf.cannotCloseAuditFlowTask".
		return create(
				"cannotCloseAuditFlowTask",
				ResManager.getLocaleString("\u5355\u636e[%s]\u5bf9\u5e94\u7684\u5ba1\u6279\u6d41\u4eba\u5de5\u4efb\u52a1\u4e0d\u652f\u6301\u5173\u95ed.",
						"WFErrorCode_145",
						"bos-wf-engine"));
	}

	public static ErrorCode getMountException() {
		// Key "mountException"; four positional specifiers, the first three joined by hyphens
		// inside one bracket pair.
		return create("mountException",
				ResManager.getLocaleString("\u5355\u636e[%1$s-%2$s-%3$s]\u5c1d\u8bd5\u6302\u8f7d\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0[%4$s].", "WFErrorCode_146",
						"bos-wf-engine"));
	}

	public static ErrorCode getMountRelationException() {
		// Key "mountRelationException"; three positional specifiers, the first two joined by a
		// hyphen.
		return create("mountRelationException",
				ResManager.getLocaleString("\u5355\u636e[%1$s-%2$s]\u6302\u8f7d\u5173\u7cfb\u56fe\u65f6\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0[%3$s].", "WFErrorCode_147",
						"bos-wf-engine"));
	}

	public static ErrorCode createCycleNumbersExceedError() {
		// Three positional specifiers, each inside brackets; code
		// "bos.wf.createCycleNumbersExceedError".
		return create("createCycleNumbersExceedError",
				ResManager.getLocaleString("\u6d41\u7a0b[%1$s]\u9a73\u56de\u6210\u5708\u5faa\u73af\u6b21\u6570\u5df2\u7ecf\u8fbe\u5230[%2$s]\u6b21\uff0c\u8d85\u8fc7\u9608\u503c\u3002\u5728\u8282\u70b9[%3$s]\u5f02\u5e38\u6302\u8d77\u3002",
						"WFErrorCode_149", "bos-wf-engine"));
	}

	public static ErrorCode licenseExceedLimitException() {
		// Like licenseVerifyException, the notice String is used as is via the String overload of
		// create.
		return create("licenseExceedLimitException", WFLicenseUtil.getExceedLimitNotice());
	}

	public static ErrorCode executeLifecycleListenerException() {
		// Generic prefix, one %s in brackets; code "bos.wf.executeLifecycleListenerException".
		return create("executeLifecycleListenerException", ResManager.getLocaleString("\u6267\u884c\u751f\u547d\u5468\u671f\u76d1\u542c\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0[%s].",
				"WFErrorCode_160", "bos-wf-engine"));
	}


	public static ErrorCode executeCleanerException() {
		// Generic prefix, one %s; code "bos.wf.executeCleanerException".
		return create("executeCleanerException", ResManager.getLocaleString("\u6e05\u7406\u6846\u67b6\u6267\u884c\u5931\u8d25\uff0c\u9519\u8bef\u539f\u56e0:%s",
				"WFErrorCode_161", "bos-wf-engine"));
	}

	public static ErrorCode createErrorJSONFormat() {
		// Key "errorJSONFormat", giving "bos.wf.errorJSONFormat"; the %s sits inside brackets.
		return create("errorJSONFormat", ResManager.getLocaleString("\u9519\u8bef\u7684JSON\u683c\u5f0f[%s].", "WFErrorCode_165",
				"bos-wf-engine"));
	}

    /**
     * 在工作流后台任务中按管理员语言取出消息文本，否则取当前语言文本。
     */
    public static String getAdminLangError(ILocaleString msg) {
        // A null message yields an empty string, so every builder above produces an ErrorCode with
        // "" instead of failing.
        if (msg == null) {
            return "";
        }
        // Without a trace object there is no job context to consult, so the LocaleString's own
        // toString result is used.
        WfTraceType trace = WfTraceType.getOrCreate();
        if (trace == null) {
            return msg.toString();
        }
        // A trace with no job info is treated the same way as no trace: the admin language is
        // applied only when job info is present.
        if (trace.getJobInfo() == null) {
            return msg.toString();
        }
        Lang wfAdminLang = WfConfigurationUtil.getWFAdminLang();
        // If no admin language is configured, Lang.defaultLang() stands in, so the lookup below
        // always has a language name.
        if (wfAdminLang == null) {
            wfAdminLang = Lang.defaultLang();
        }
        // Looks up the text under the language's name. When that language has no entry,
        // getOrDefault returns the toString result. For example, an admin language whose key is
        // absent from the message yields the same text as outside a job.
        return msg.getOrDefault(wfAdminLang.name(), msg.toString());
    }
}
