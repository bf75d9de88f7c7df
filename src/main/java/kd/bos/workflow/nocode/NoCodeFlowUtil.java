/*
 * Bridges the workflow engine and the no-code runtime: it converts diagram JSON both ways through
 * the converter registered as "BPMNDiagram", evaluates no-code expressions, lists process
 * definitions by key and checks a user's licence group. Expression calls flow from the two public
 * parse methods into parseNoCodeExpression. That method resolves proc placeholders with
 * ExpressionCalculatorUtil, strips the #NOCODE# marker, takes the bill's entity number and
 * business key from the scope through getNoCodeBillInfo, and passes them to NoCodeRuntimeService
 * through an anonymous context built in getNoCodeExpressionValue. Evaluation errors are logged and
 * the text itself is returned in place of a value.
 */
package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.nocode.converter.INoCodeJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeJsonConvertContext;
import kd.bos.workflow.nocode.converter.NoCodeJsonConverterFactory;

/**
 * <p>
 *     提供低代码标准工作流工具类
 * </p>
 *
 */
public class NoCodeFlowUtil {

    private static Log log = LogFactory.getLog(NoCodeFlowUtil.class);

    /**
     * Each call fetches the "BPMNDiagram" converter and builds a new context for it; the reverse
     * conversion below works the same way.
     */
    public static JSONObject convertNoCodeJsonToWorkflowJson(JSONObject newJson) {
        INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
        NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
        return processConverter.convertToWorkflowJson(context, newJson);
    }

    public static JSONObject convertWorkflowJsonToNoCodeJson(JSONObject oldJson) {
        INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
        NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
        return processConverter.convertToNoCodeJson(context, oldJson);
    }

    /**
     * The caller supplies the bill object. String.valueOf turns a null result into "null", and
     * after a failed evaluation the text returned is the expression with its proc placeholders
     * resolved.
     */
    public static String parseNoCodeContentExpression(String expression, VariableScope scope, boolean isKdPrecdPro, DynamicObject bizDynamicObject){
        return String.valueOf(parseNoCodeExpression(expression, scope, isKdPrecdPro, bizDynamicObject, NoCodeExpressionType.CONTENTEXPRESSION));
    }

    public static boolean parseNoCodeConditionExpression(String expression, VariableScope scope, boolean isKdPrecdPro){
        // Unlike the content variant, this loads the bill itself, and only when both entity number
        // and business key are non-empty; otherwise variable lookups see no bill.
        NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
        DynamicObject dynObj = null;
        if(WfUtils.isNotEmpty(billInfo.getEntityNumber()) && WfUtils.isNotEmpty(billInfo.getBusinessKey())){
            dynObj = WfUtils.findBusinessObject(billInfo.getBusinessKey(), billInfo.getEntityNumber());
        }
        Object ret = parseNoCodeExpression(expression, scope, isKdPrecdPro, dynObj, NoCodeExpressionType.CONDITIONEXPRESSION);
        // Any non-Boolean result, including the text returned after a failed evaluation, counts as
        // false.
        if (ret instanceof Boolean) {
            return ((Boolean) ret).booleanValue();
        }
        return false;
    }

    private static Object parseNoCodeExpression(String expression, VariableScope scope, boolean isKdPrecdPro, DynamicObject dynamicObject, NoCodeExpressionType expressionType){
        String content = expression;
        // Matches ${proc.x} or {proc.x}, allowing spaces after the opening brace; the lazy .+?
        // stops at the first closing brace. Without such a placeholder the calculator is skipped.
        Pattern pattern = Pattern.compile("\\$?\\{\\s*proc\\..+?\\}");
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            // Model tokens are masked before parseContent and restored after it, so
            // "{model.amount}" passes through the calculator as "#model_amount#" and reaches the
            // no-code service as "{model.amount}" again.
            expression = expression.replaceAll("\\{model\\.(.+?)\\}", "#model_$1#");
            content = ExpressionCalculatorUtil.parseContent(expression, dynamicObject, scope, null, isKdPrecdPro);
            content = content.replaceAll("#model_(.+?)#", "{model.$1}");
        }

        // Only the first #NOCODE# marker is removed, whether or not placeholders were resolved.
        content = content.replaceFirst("#NOCODE#", "");
        String entityNumber = null;
        String businessKey = null;
        // The two keys are declared outside the try so the error log can show whatever was read
        // before the failure.
        try{
            NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
            entityNumber = billInfo.getEntityNumber();
            businessKey = billInfo.getBusinessKey();
            Object result = getNoCodeExpressionValue(content, dynamicObject, entityNumber, businessKey, expressionType);
            log.info(String.format("getNoCodeExpressionValue, entityNumber: %s, businessKey: %s, expressionResult: %s",
                    entityNumber, businessKey, result));
            return result;
        }catch (Exception e){
            log.error(String.format("NoCodeRuntimeService parse expression failed. %s %s %s", entityNumber, businessKey, WfUtils.getExceptionStacktrace(e)));
        }
        return content;
    }

    private static Object getNoCodeExpressionValue(String content, DynamicObject dynamicObject,String entityNumber, String bizKey, NoCodeExpressionType expressionType) {
        // The runtime service reads the expression, primary key and entity number from this
        // context and resolves variables through getVarValue.
        NoCodeExpBillCtx ctx = new NoCodeExpBillCtx() {
            public Object getVarValue(String expression) {
                // Names that are not properties of the bill, or any name when there is no bill, are
                // returned unchanged as their own value.
                if(dynamicObject != null && dynamicObject.containsProperty(expression)){
                    return dynamicObject.get(expression);
                }else{
                    return expression;
                }
            }

            public String getExpression() {
                return content;
            }

            public Object getPkId() {
                return bizKey;
            }

            public String getEntityNumber() {
                return entityNumber;
            }
        };

        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
        // Both constants have cases, so the default branch runs only for a constant not listed
        // here.
        switch (expressionType) {
            case CONTENTEXPRESSION:
                return service.getNotifyExpression(ctx);
            case CONDITIONEXPRESSION:
                return service.getConditionExpressionValue(ctx);
            default:
                return service.getExpressionValue(ctx);
        }
    }

    /**
     * A task scope is read through its execution; any other scope is read by property name through
     * GraphCodecUtils.
     */
    private static NoCodeBillInfo getNoCodeBillInfo(VariableScope scope) {
        String entityNumber = null;
        String businessKey = null;
        if (scope instanceof ExecutionEntity) {
            ExecutionEntity executionEntity = (ExecutionEntity) scope;
            entityNumber = executionEntity.getEntityNumber();
            businessKey = executionEntity.getBusinessKey();
        }else if (scope instanceof TaskEntity) {
            TaskEntity taskEntity = (TaskEntity) scope;
            ExecutionEntity executionEntity = taskEntity.getExecution();
            entityNumber = executionEntity.getEntityNumber();
            businessKey = executionEntity.getBusinessKey();
        }else {
            entityNumber = (String) GraphCodecUtils.safeGetPropertyValue(scope, "entityNumber");
            businessKey = (String) GraphCodecUtils.safeGetPropertyValue(scope, "businessKey");
        }
        return new NoCodeBillInfo(entityNumber, businessKey);
    }

    /**
     * Maps each process definition with this key from id to name in the request's language; no
     * match gives an empty map. The createdate order is lost in the HashMap.
     */
    public static Map<Long, String> getProcessDefinitionInfoByProcessCode(String processDefKey) {
        Map<Long, String> processDefinitionMap = new HashMap<>(1);
        QFilter qFilter = new QFilter("key", "=", processDefKey);
        QFilter[] qFilters = {qFilter};
        String orderBy = "createdate asc";
        DynamicObject[] objects = BusinessDataServiceHelper.load("wf_processdefinition",
                "id,name", qFilters, orderBy);
        if(WfUtils.isEmptyForArrays(objects)) {
            return processDefinitionMap;
        }
        for (DynamicObject obj : objects) {
            String name = WfMultiLangUtils.getValueFromLocalString(obj.getLocaleString("name"), RequestContext.get().getLang().toString());
            processDefinitionMap.put(obj.getLong("id"), name);
        }
        return processDefinitionMap;
    }


    public static boolean hasNoCodeLicense(){
        // Without a request context there is no current user to check, so the licence service is
        // not called.
        if(RequestContext.get() == null){
            return false;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), 640L);
        // A null check result counts as unlicensed.
        return licenseCheckResult!=null? licenseCheckResult.getHasLicense().booleanValue():false;
    }
}
