/*
 * Adds an approval comment to a workflow task through the API. doCustomService checks the required
 * parameters, resolves the acting user and verifies that the task exists. When API permission
 * checking is on, it also checks that the user is related to the task and may act. It then asks
 * the workflow service for a new Comment, fills it from the parameters and passes it to
 * addComment. Validation and permission failures come back as ApiResult.fail, and a KDException
 * during the permission or save steps comes back as ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AddTaskCommentApiService extends AbstractWorkflowApiService {
    public static final String USERNUMBER = "userNumber";
    public static final String AUDITMESSAGE = "auditMessage";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // userId or userNumber, plus taskId, resultNumber, auditMessage and subactivityName, must
        // all be non-null, while auditTime is optional; a missing value skips all work and returns
        // the parameter-error result in the else branch.
        if ((params.get("userId") != null || params.get(USERNUMBER) != null)
                && params.get("taskId") != null
                && params.get("resultNumber") != null
                && params.get(AUDITMESSAGE) != null
                && params.get("subactivityName") != null) {
            assertInServiceAndLog("addTaskComment", params);
            Long userId = null;
            // userNumber wins when both identifiers are given. userId and taskId are parsed from
            // their string forms outside the try, so a non-numeric value throws
            // NumberFormatException instead of returning an ApiResult.
            if (params.get(USERNUMBER) != null) {
                String userNum = String.valueOf(params.get(USERNUMBER));
                userId = getUserIdByNumber(userNum);
            } else {
                userId = Long.valueOf(String.valueOf(params.get("userId")));
            }
            Long taskId = Long.valueOf(String.valueOf(params.get("taskId")));
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // The existence check comes before the permission checks, so an unknown taskId fails
            // with its own message whatever the caller's rights.
            boolean existStatus = wfService.getTaskService().getTaskExistStatus(taskId);
            if (!existStatus) {
                String tips = ResManager.loadKDString("\u4efb\u52a1\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5taskId\u662f\u5426\u6b63\u786e\uff01", "AddTaskCommentApiService_3", "bos-wf-engine", new Object[0]);
                return ApiResult.fail(tips);
            }
            // Both values are cast directly, so a value that is not a String throws
            // ClassCastException.
            String resultNumber = (String) params.get("resultNumber");
            String subactivityName = (String) params.get("subactivityName");
            ILocaleString auditMessageVal = null;
            // A Map message is cast to LinkedHashMap and turned into a multi-language value by
            // LocaleString.fromMap, and another Map type throws ClassCastException. A String goes
            // through WfUtils.getMultiLangValue. Any other type leaves the comment's message
            // unset.
            if (params.get(AUDITMESSAGE) instanceof Map) {
                LinkedHashMap<String, String> auditMessage = (LinkedHashMap) params.get(AUDITMESSAGE);
                auditMessageVal = LocaleString.fromMap(auditMessage);
            } else if (params.get(AUDITMESSAGE) instanceof String) {
                String auditMessage = (String) params.get(AUDITMESSAGE);
                auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
            }

            try {
                // Both checks run only when API permission checking is required: the user must be
                // related to the task, and a user other than the current request user also needs
                // task handler permission.
                if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                    List<Long> taskIds = new ArrayList(1);
                    taskIds.add(taskId);
                    boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, userId);
                    if (!isRelation) {
                        return ApiResult.fail(ResManager.loadKDString("userId\u4e0d\u662f\u4efb\u52a1\u5e72\u7cfb\u4eba\uff0c\u65e0\u6743\u65b0\u589e\u4efb\u52a1\u5ba1\u6279\u4fe1\u606f\u3002", "AddTaskCommentApiService_1", "bos-wf-engine", new Object[0]));
                    }

                    if (userId.longValue() != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f85\u529e\u4efb\u52a1\u5904\u7406\u6743\u9650\uff0c\u4e14\u4e0d\u662f\u4efb\u52a1\u5e72\u7cfb\u4eba\u6216\u975e\u672c\u4eba\u64cd\u4f5c\u3002\u65e0\u6743\u65b0\u589e\u4efb\u52a1\u5ba1\u6279\u4fe1\u606f\u3002", "AddTaskCommentApiService_2", "bos-wf-engine", new Object[0]));
                    }
                }

                // The Comment comes from the workflow service's createNewComment; a null result
                // fails the call without saving anything.
                Comment comment = (Comment) invokeBOSService("IWorkflowService", "createNewComment");
                if (comment != null) {
                    if (userId != null) {
                        comment.setUserId(userId);
                    }

                    comment.setTaskId(taskId);
                    comment.setResultNumber(resultNumber);
                    Date dateTime = null;
                    // auditTime is read as milliseconds since the epoch; without it, the comment
                    // is stamped with the current server time.
                    if (params.get("auditTime") != null) {
                        Long auditTime = Long.valueOf(String.valueOf(params.get("auditTime")));
                        dateTime = new Date(auditTime.longValue());
                    } else {
                        dateTime = new Date();
                    }

                    comment.setTime(dateTime);
                    if (auditMessageVal != null) {
                        comment.setMessage(auditMessageVal);
                    }

                    // Every comment saved here is marked with the terminal way "api".
                    comment.setTerminalWay("api");
                    comment.setSubactivityname(subactivityName);
                    invokeBOSService("IWorkflowService", "addComment", comment);
                    return ApiResult.success("addTaskComment sucesss");
                } else {
                    return ApiResult.fail("addTaskComment comment is null");
                }
            } catch (KDException e) {
                // Only KDException becomes an ApiResult; other runtime exceptions from these
                // steps, such as a non-numeric auditTime, propagate to the caller.
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("\u53c2\u6570\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u3002", "AddTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
        }
    }
}
