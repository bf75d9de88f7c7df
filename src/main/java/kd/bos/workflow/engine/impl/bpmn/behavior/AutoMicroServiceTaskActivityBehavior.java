/*
 * Runs a workflow node that calls a configured business microservice and keeps its output as a
 * process variable. execute either goes straight to the base behavior when BizFlowUtil reports a
 * skip at boot, or calls invokeService, writes a detail log for no-code flows, and then runs the
 * base behavior. invokeService builds one input map per configured in-parameter group, resolving
 * execution placeholders and expressions and normalizing topNumber, orderby and filter. It then
 * dispatches to the no-code service helper or to a business service depending on the process type,
 * and stores the chosen output values under "{taskId}ExecuteResult". Output parameters whose
 * assignment names another node's result macro also overwrite that node's stored value.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoService;
import kd.bos.workflow.bpmn.model.InParameter;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 业务微服务任务
 */
public class AutoMicroServiceTaskActivityBehavior extends TaskActivityBehavior {
    /**
     * Task model that supplies the service coordinates, in and out parameters, template and id; it
     * is set once in the constructor and read on every call.
     */
    private AutoMicroServiceTask microServiceTask;

    public AutoMicroServiceTaskActivityBehavior(AutoMicroServiceTask microServiceTask) {
        this.microServiceTask = microServiceTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // On a skip at boot the service is not called and no detail log is written, but the base
        // behavior still runs.
        boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, microServiceTask);
        if (skipWhenBoot) {
            super.execute(execution);
            return;
        }
        // invokeService sets the ExecuteResult variable before the base behavior runs, so it is in
        // place when the node continues.
        Object result = invokeService(execution);
        recordDetailLog(execution, result);
        super.execute(execution);
    }

    /**
     * invoke business service, store its result as "{taskId}ExecuteResult" variable and return the raw result.
     *
     * @param execution current execution
     */
    public Object invokeService(DelegateExecution execution) {
        AutoService autoService = microServiceTask.getAutoService();
        // With no service configured, null is returned and no ExecuteResult variable is set;
        // execute still writes the log and continues.
        if (autoService == null) {
            logger.info("invoke service failed, autoService is null.");
            return null;
        }
        List<Map<String, Object>> inParameters = getMicroServiceInParams(execution);
        List<Map<String, Object>> outParameters = getMicroServiceOutParams();
        String cloudId = autoService.getCloudId();
        String appId = autoService.getAppId();
        String serviceName = autoService.getServiceName();
        String methodName = autoService.getMethodName();
        logger.info(String.format("invoke-biz-service cloudId: %s, appId: %s, sreviceName: %s, methodName: %s, inParameters: %s, outParameters: %s",
                cloudId, appId, serviceName, methodName, inParameters, outParameters));
        Object result = null;
        // No-code flows go through the dispatcher under the "kd.bos.nocode.servicehelper" name
        // without the appId, and other flows go through invokeBizService with it. Both calls pass
        // the same two arguments: the list of input maps and the list of output descriptors.
        if (ModelType.NoCodeFlow.name().equals(((ExecutionEntity) execution).getProcessType())) {
            logger.info("invoke-biz-service: noCodeFlow.");
            result = DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", cloudId, serviceName, methodName,
                    new Object[]{inParameters, outParameters});
        } else {
            logger.info("invoke-biz-service: normal.");
            result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                    new Object[]{inParameters, outParameters});
        }

        // The stored map has "fetchType" and "value". "value" is the whole result when no
        // out-params are configured, or otherwise a map from out-param number to value.
        Map<String, Object> executeResult = new HashMap<>();
        executeResult.put("fetchType", microServiceTask.getFetchType());
        List<Parameter> outParams = microServiceTask.getOutParams();
        if (outParams != null && !outParams.isEmpty()) {
            Map<String, Object> ret = new HashMap<>();
            // Example: out-params "amount" and "count" with result {amount=5, count=2, extra=1}
            // give {amount=5, count=2}; a number missing from the result maps to null.
            if (result instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) result;
                for (Parameter outParam : outParams) {
                    ret.put(outParam.getNumber(), map.get(outParam.getNumber()));
                }
            } else if (result instanceof DynamicObject) {
                DynamicObject dynObj = (DynamicObject) result;
                for (Parameter outParam : outParams) {
                    ret.put(outParam.getNumber(), dynObj.get(outParam.getNumber()));
                }
            } else {
                logger.info(String.format("unrecognizable-result: %s",
                        (result != null ? result.getClass() : null)));
                // For any other result type, including null, only a single out-param receives the
                // whole result; with two or more, ret stays empty.
                if (outParams.size() == 1) {
                    String number = outParams.get(0).getNumber();
                    ret.put(number, result);
                }
            }
            executeResult.put("value", ret);
            // Macro targets are updated before this node's own variable is set.
            assignValueToExecuteResultMacro(execution, ret);
        } else {
            executeResult.put("value", result);
        }
        // Example: a task with id "task1" stores its result under "task1ExecuteResult".
        execution.setVariable(String.format("%sExecuteResult", microServiceTask.getId()), executeResult);
        return result;
    }

    /**
     * record detail log. just record for nocode flow.
     *
     * @param execution current execution
     * @param result service result
     */
    private void recordDetailLog(DelegateExecution execution, Object result) {
        // Only no-code flows get a detail log. Its opinion depends on the template:
        // QueryDataAutoTask stores "true" or "false" for whether a result came back,
        // CalculateAutoTask stores the result text cut by subStringForMax with a limit of 500, and
        // any other template stores no opinion.
        if (execution instanceof ExecutionEntity
                && ProcessType.NoCodeFlow.name().equals(((ExecutionEntity) execution).getProcessType())) {
            CommandContext commandContext = Context.getCommandContext();
            DetailLogEntity detailLog = new DetailLogEntityImpl();
            detailLog.setProcInstId(execution.getProcessInstanceId());
            detailLog.setActivityId(microServiceTask.getId());
            if (WfUtils.isNotEmpty(microServiceTask.getEntityNumber())) {
                detailLog.setEntityNumber(microServiceTask.getEntityNumber());
            }
            if (WfUtils.isNotEmpty(microServiceTask.getEntityName())) {
                detailLog.setEntityName(new LocaleString(microServiceTask.getEntityName()));
            }

            String template = microServiceTask.getTemplate();
            if ("QueryDataAutoTask".equals(template)) {
                detailLog.setOpinion(new LocaleString(String.valueOf(result != null)));
            } else if ("CalculateAutoTask".equals(template)) {
                String retStr = WfUtils.subStringForMax(String.valueOf(result), 500);
                detailLog.setOpinion(new LocaleString(retStr));
            }
            commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
        }
    }

    /**
     * get invoke biz service input parameters.
     *
     * @param execution current execution
     */
    private List<Map<String, Object>> getMicroServiceInParams(DelegateExecution execution) {
        List<Map<String, Object>> params = new ArrayList<>(16);
        List<InParameter> inParameters = microServiceTask.getInParams();
        // Each in-parameter group becomes one map, kept in configuration order; getInParams() is
        // iterated directly, so it must not be null.
        for (InParameter inParameter : inParameters) {
            List<Parameter> inParams = inParameter.getParams();
            Map<String, Object> param = new HashMap<>(inParams.size());
            for (Parameter inParam : inParams) {
                String number = inParam.getNumber();
                Object value = inParam.getValue();
                // Resolution order: the two exact placeholders become the business key or entity
                // number, other strings go through expression parsing, null falls back to the task
                // attribute with the same number, and any other value passes through unchanged.
                if ("${execution.businessKey}".equals(value)) {
                    value = execution.getBusinessKey();
                } else if ("${execution.entityNumber}".equals(value)) {
                    value = execution.getEntityNumber();
                } else if (value instanceof String) {
                    value = getExpressionParsedValue(execution, value.toString());
                } else if (value == null) {
                    value = microServiceTask.getAttributeValue(number);
                }
                // After resolution, the three known numbers are converted into the shapes the
                // service receives: an int, and lists of maps.
                switch (number) {
                    case "topNumber":
                        value = getTopNumberValue(value);
                        break;
                    case "orderby":
                        value = getOrderByValue(value);
                        break;
                    case "filter":
                        value = getFilterValue(execution, value);
                        break;
                    default:
                        break;
                }
                param.put(number, value);
            }
            params.add(param);
        }
        return params;
    }

    /**
     * get service output parameters.
     */
    private List<Map<String, Object>> getMicroServiceOutParams() {
        List<Parameter> outParams = microServiceTask.getOutParams();
        List<Map<String, Object>> params = new ArrayList<>(outParams.size());
        // Each descriptor carries only number, name and type, in configuration order.
        for (Parameter parameter : outParams) {
            Map<String, Object> param = new HashMap<>();
            param.put("number", parameter.getNumber());
            param.put("name", parameter.getName());
            param.put("type", parameter.getType());
            params.add(param);
        }
        return params;
    }

    /**
     * assign value to executeResult macro.
     *
     * @param execution current execution
     * @param result output values keyed by parameter number
     */
    private void assignValueToExecuteResultMacro(DelegateExecution execution, Map<String, Object> result) {
        // Example: "${proc.task2ExecuteResult.amount}" gives macroKey "task2ExecuteResult" and
        // property "amount".
        String regex = "\\$\\{proc\\.(\\w+ExecuteResult)\\.(\\w+)\\}";
        List<Parameter> outParams = microServiceTask.getOutParams();
        for (Parameter outParam : outParams) {
            String assignment = outParam.getAssignment();
            if (assignment != null && assignment.matches(regex)) {
                String macroKey = assignment.replaceFirst(regex, "$1");
                Object macroValue = execution.getVariable(macroKey);
                if (macroValue instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) macroValue;
                    Map<String, Object> ret = (Map<String, Object>) map.get("value");
                    String property = assignment.replaceFirst(regex, "$2");
                    // An existing value is only overwritten when the target's "value" map already
                    // holds the property; new keys are never added. Setting the variable again
                    // stores the change.
                    if (ret != null && ret.containsKey(property)) {
                        ret.put(property, result.get(outParam.getNumber()));
                        execution.setVariable(macroKey, macroValue);
                        logger.info(String.format("update macro %s value. entityNumber: %s, businessKey: %s",
                                macroKey, execution.getEntityNumber(), execution.getBusinessKey()));
                    }
                } else {
                    // Reached when the target variable is absent or is not a Map; nothing is
                    // updated for that out-param.
                    logger.error(String.format("%s macroValue is not a Map. class: %s",
                            macroKey, (macroValue != null ? macroValue.getClass() : null)));
                }
            }
        }
    }

    /**
     * A non-empty string is parsed as a JSON array of objects, one map per sort entry. An empty
     * string, null or any other type gives an empty list, and a List is returned as is.
     */
    private List<Map<String, Object>> getOrderByValue(Object value) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (value instanceof String) {
            String orderByStr = (String) value;
            if (WfUtils.isEmpty(orderByStr)) {
                return result;
            }
            JSONArray orderBys = JSON.parseArray(orderByStr);
            for (Object obj : orderBys) {
                JSONObject orderBy = (JSONObject) obj;
                result.add(orderBy);
            }
        } else if (value instanceof List) {
            result = (List<Map<String, Object>>) value;
        }
        return result;
    }

    /**
     * Each filter's "value" entry is run through expression parsing. A List input is changed in
     * place, while a string is parsed as a JSON array first. Example: [{"value":"${proc.a.b}"}]
     * has its value replaced by what the macro evaluates to.
     */
    private List<Map<String, Object>> getFilterValue(DelegateExecution execution, Object value) {
        List<Map<String, Object>> result = new ArrayList<>();
        String value_ = "value";
        if (value instanceof String) {
            String filterStr = (String) value;
            if (WfUtils.isEmpty(filterStr)) {
                return result;
            }
            JSONArray filters = JSON.parseArray(filterStr);
            for (Object obj : filters) {
                JSONObject filter = (JSONObject) obj;
                String val = filter.getString(value_);
                filter.put(value_, getExpressionParsedValue(execution, val));
                result.add(filter);
            }
        } else if (value instanceof List) {
            result = (List<Map<String, Object>>) value;
            for (Map<String, Object> ret : result) {
                String val = Objects.toString(ret.get(value_), null);
                ret.put(value_, getExpressionParsedValue(execution, val));
            }
        }
        return result;
    }

    /**
     * Only a string made entirely of digits is parsed; an Integer, "-5", "" or null all give 1. A
     * digit string beyond the int range makes parseInt throw.
     */
    private int getTopNumberValue(Object value) {
        if (value instanceof String) {
            String topNumber = (String) value;
            if (topNumber.matches("\\d+")) {
                return Integer.parseInt(topNumber);
            }
        }
        return 1;
    }

    /**
     * A null expression is returned as null. Otherwise the business object is loaded from the
     * execution's key and entity number on every call, so that macros can be evaluated against it.
     */
    private Object getExpressionParsedValue(DelegateExecution execution, String expression) {
        Object value = expression;
        if (expression == null) {
            return value;
        }

        String entityNumber = execution.getEntityNumber();
        String businessKey = execution.getBusinessKey();
        DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
        String procType = (execution instanceof ExecutionEntity ? ((ExecutionEntity) execution).getProcessType() : "");
        if (ModelType.NoCodeFlow.name().equals(procType)) {
            // Matches each "${proc....}" or "{proc....}" macro, with the dollar sign optional and
            // the match ending at the first closing brace, and evaluates each one once. Identical
            // macros share one map key.
            Pattern pattern = Pattern.compile(String.format("(%s)", "\\$?\\{\\s*proc\\..+?\\}"));
            Matcher matcher = pattern.matcher(expression);
            Map<String, Object> expressionMap = new HashMap<>(16);
            while (matcher.find()) {
                String exp = matcher.group();
                expressionMap.put(exp, ExpressionCalculatorUtil.parseValue(bill, execution, exp, null));
            }
            int size = expressionMap.size();
            if (size > 0) {
                for (Map.Entry<String, Object> entry : expressionMap.entrySet()) {
                    // When the whole expression is exactly one macro, its evaluated value is
                    // returned with its own type rather than as text. Example:
                    // "${proc.a.b}${proc.a.b}" has one key but does not equal it, so it is handled
                    // by text replacement instead.
                    if (size == 1 && expression.equals(entry.getKey())) {
                        value = entry.getValue();
                        return value;
                    }
                    // Braces and dollar signs are escaped so the macro text is matched literally
                    // by replaceAll, and the value is quoted so that its dollar signs and
                    // backslashes are put in as written.
                    String key = entry.getKey().replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
                    // A null value is replaced by empty text, so "Total: ${proc.x.a}" with a null
                    // value becomes "Total: ".
                    String val = entry.getValue() != null ? String.valueOf(entry.getValue()) : "";
                    // replaceAll changes every occurrence of the macro, and the result is always a
                    // String.
                    value = value.toString().replaceAll(key, Matcher.quoteReplacement(val));
                }
                return value;
            }
        } else if (expression.indexOf("${") > -1) {
            // Outside no-code flows, any "${" makes the whole expression be evaluated as one; a
            // string with no macros is returned unchanged on both paths.
            value = ExpressionCalculatorUtil.parseValue(bill, execution, expression, null);
        }
        return value;
    }
}
