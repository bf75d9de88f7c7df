/*
 * Records a third-party approval comment on a workflow task through the API, with the same
 * required parameters as AddTaskCommentApiService. After resolving the user and reading the
 * optional localized message and result name, it applies the API permission checks. It then
 * obtains a ThirdCommentInfo from createNewTrdComment, fills it and saves it with addTrdComment.
 * Unlike the ordinary comment service, it does not check that the task exists, keeps auditTime as
 * a raw Long, and turns any exception inside the try into ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

public class AddTrdTaskCommentApiService extends AbstractWorkflowApiService {
    public static final String USERNUMBER = "userNumber";
    public static final String AUDITMESSAGE = "auditMessage";
    public static final String USERID = "userId";
    public static final String TASKID = "taskId";
    public static final String RESULTNUMBER = "resultNumber";
    public static final String RESULTNAME = "resultName";
    public static final String SUBACTIVITYNAME = "subactivityName";
    public static final String AUDITTIME = "auditTime";
    /**
     * Serves as the operation name for the in-service assertion and log, so third-party calls are
     * logged under the same name as ordinary comments.
     */
    public static final String ADDTASKCOMMENT = "addTaskComment";
    /**
     * Terminal value written on every saved third-party comment.
     */
    public static final String TERMINALWAY = "api";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The required values match those for ordinary comments, and resultName and auditTime are
        // optional. A missing value returns the parameter-error result in the else branch, which
        // reuses the AddTaskCommentApiService_0 text.
        if ((params.get(USERID) != null || params.get(USERNUMBER) != null) && params.get(TASKID) != null && params.get(RESULTNUMBER) != null && params.get(AUDITMESSAGE) != null && params.get(SUBACTIVITYNAME) != null) {
            assertInServiceAndLog(ADDTASKCOMMENT, params);
            Long userId = null;
            // userNumber takes precedence over userId. Parsing userId and taskId happens outside
            // the try, so a non-numeric value throws NumberFormatException rather than returning
            // an ApiResult.
            if (params.get(USERNUMBER) != null) {
                String userNum = String.valueOf(params.get(USERNUMBER));
                userId = this.getUserIdByNumber(userNum);
            } else {
                userId = Long.valueOf(String.valueOf(params.get(USERID)));
            }

            Long taskId = Long.valueOf(String.valueOf(params.get(TASKID)));
            String resultNumber = (String) params.get(RESULTNUMBER);
            String subactivityName = (String) params.get(SUBACTIVITYNAME);
            ILocaleString auditMessageVal = null;
            if (params.get(AUDITMESSAGE) instanceof Map) {
                LinkedHashMap<String, String> auditMessage = (LinkedHashMap) params.get(AUDITMESSAGE);
                auditMessageVal = LocaleString.fromMap(auditMessage);
            } else if (params.get(AUDITMESSAGE) instanceof String) {
                String auditMessage = (String) params.get(AUDITMESSAGE);
                auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
            }

            ILocaleString auditResultName = null;
            // resultName follows the same rules as auditMessage: a Map goes through
            // LocaleString.fromMap after a LinkedHashMap cast, a String goes through
            // WfUtils.getMultiLangValue, and anything else, absence included, leaves the result
            // name unset.
            if (params.get(RESULTNAME) instanceof Map) {
                LinkedHashMap<String, String> resultNameVal = (LinkedHashMap) params.get(RESULTNAME);
                auditResultName = LocaleString.fromMap(resultNameVal);
            } else if (params.get(RESULTNAME) instanceof String) {
                String resultNameVal = (String) params.get(RESULTNAME);
                auditResultName = WfUtils.getMultiLangValue(resultNameVal);
            }

            try {
                // The checks are skipped when userId is null, which can happen only if
                // getUserIdByNumber returns null for the given number.
                if (WfPermUtils.isNeedCheckApiPer("api_v1") && userId != null) {
                    List<Long> taskIds = new ArrayList(1);
                    taskIds.add(taskId);
                    boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, userId);
                    if (!isRelation) {
                        return ApiResult.fail(ResManager.loadKDString("userId\u4e0d\u662f\u4efb\u52a1\u5e72\u7cfb\u4eba\u3002\u65e0\u6743\u65b0\u589e\u7b2c\u4e09\u65b9\u4efb\u52a1\u5ba1\u6279\u4fe1\u606f\u3002", "AddTrdTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
                    }

                    // userId is unboxed here, so this is a numeric comparison with the current
                    // user id; acting for another user needs task handler permission.
                    if (userId != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f85\u529e\u4efb\u52a1\u5904\u7406\u6743\u9650\uff0c\u4e14\u4e0d\u662f\u4efb\u52a1\u5e72\u7cfb\u4eba\u6216\u975e\u672c\u4eba\u64cd\u4f5c\u3002\u65e0\u6743\u65b0\u589e\u7b2c\u4e09\u65b9\u4efb\u52a1\u5ba1\u6279\u4fe1\u606f\u3002", "AddTrdTaskCommentApiService_1", "bos-wf-engine", new Object[0]));
                    }
                }

                // A null ThirdCommentInfo fails the call before any field is set or anything is
                // saved.
                ThirdCommentInfo thirdCommentInfo = (ThirdCommentInfo) this.invokeBOSService("IWorkflowService", "createNewTrdComment");
                if (thirdCommentInfo == null) {
                    return ApiResult.fail("addTrdTaskComment comment is null");
                } else {
                    if (userId != null) {
                        thirdCommentInfo.setUserId(userId);
                    }

                    thirdCommentInfo.setTaskId(taskId);
                    thirdCommentInfo.setResultNumber(resultNumber);
                    // auditTime is stored as the given Long, unlike the ordinary comment service,
                    // which converts it to a Date; when it is absent, no audit time is set here.
                    if (params.get(AUDITTIME) != null) {
                        Long auditTime = Long.valueOf(String.valueOf(params.get(AUDITTIME)));
                        thirdCommentInfo.setAuditTime(auditTime);
                    }

                    if (auditMessageVal != null) {
                        thirdCommentInfo.setAuditMessageLocale(auditMessageVal);
                    }

                    if (auditResultName != null) {
                        thirdCommentInfo.setResultNameLocale(auditResultName);
                    }

                    thirdCommentInfo.setTerminal(TERMINALWAY);
                    thirdCommentInfo.setSubactivityName(subactivityName);
                    this.invokeBOSService("IWorkflowService", "addTrdComment", thirdCommentInfo);
                    return ApiResult.success("addTrdTaskComment sucesss");
                }
            } catch (Exception e) {
                // Catching Exception turns runtime failures inside the try, such as a non-numeric
                // auditTime, into ApiResult.ex rather than letting them propagate.
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("\u53c2\u6570\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u3002", "AddTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
        }
    }
}
