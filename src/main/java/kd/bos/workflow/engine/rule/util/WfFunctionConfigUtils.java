/*
 * Decides which workflow expression functions can be applied to a given property, and fills in
 * function properties from the property they act on. getFuncPropsByCurProp builds a set of effect
 * scopes (getCurPropEntityLevels) and a set of data types (getFuncDataType) for the property. It
 * then keeps each function whose entity number, in the form "scope_type", matches one entry of
 * each set. buildFuncExpressionProp copies a function's own configuration into a new property, and
 * setFuncPropValues then overwrites parts of it from the property being aggregated. The remaining
 * helpers map a function number to a localized suffix, a description name and a return value type;
 * absenum is handled here and all other numbers go to CollectionFunctionType.
 */
package kd.bos.workflow.engine.rule.util;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public class WfFunctionConfigUtils {
    // 函数类型名称
    public static final String FUNCTION = "function";
    // 枚举函数组名称
    public static final String FUNCGROUP_ENUM = "Enum";
    // 集合函数组名称
    public static final String FUNCGROUP_COLLECTION = "Collection";
    // 自定义函数组名称
    public static final String FUNCGROUP_CUSTOM = "Custom";
    // 集合函数生效范围：作用于主表属性
    public static final String EFFECTSCOPE_ALL = "all";
    /**
     * Scope tokens for entry-level properties; the "entry" token gets the entry count appended, so
     * a second-level entry property yields "entry2".
     */
    public static final String EFFECTSCOPE_ALLENTRY = "allEntry";
    public static final String EFFECTSCOPE_ENTRY = "entry";
    // 集合函数数据类型：表示可以作用于所有类型的属性
    public static final String DATATYPE_ALLTYPE = "allType";
    /**
     * numberType is granted to number and decimal controls, and enumType only to enum controls
     * that pass the filter in getFuncDataType.
     */
    public static final String DATATYPE_NUMBERTYPE = "numberType";
    public static final String DATATYPE_ENUMTYPE = "enumType";
    // 集合函数-首行值
    public static final String FUNCNUMBER_FIRST = "first";
    // 集合函数-合计值
    public static final String FUNCNUMBER_SUM = "sum";
    // 集合函数-最小值
    public static final String FUNCNUMBER_MIN = "min";
    // 集合函数-最大值
    public static final String FUNCNUMBER_MAX = "max";
    // 集合函数-个数
    public static final String FUNCNUMBER_COUNT = "count";
    // 集合函数-平均值
    public static final String FUNCNUMBER_AVG = "avg";
    // 枚举函数-枚举显示值
    public static final String FUNCNUMBER_ABSENUM = "absenum";
    // 函数枚举显示值名称
    public static final String DESCNAME_ABSENUM = "absenum(obj[])";
    // 枚举函数返回值类型
    public static final String RETURNVALTYPE_ABSENUM = "string";
    // 属性值类型为布尔的枚举属性，不具备枚举函数
    public static final String VALUETYPE_BOOLEAN = "boolean";
    // 名称前缀-工作流事件
    public static final String PREFIXUP_EVENT = "Event.";
    /**
     * Both the lower-case and the upper-case prefix are checked against the start of the
     * expression, so event properties are excluded whichever case is used.
     */
    public static final String PREFIXLOW_EVENT = "event.";

    public static LocaleString getEnumFuncGroupName() {
        return ResManager.getLocaleString("枚举函数", "WfFunctionConfigUtils_1", "bos-wf-engine");
    }

    public static LocaleString getCollectionFuncGroupName() {
        return ResManager.getLocaleString("集合函数", "WfFunctionConfigUtils_2", "bos-wf-engine");
    }

    public static LocaleString getCustomFuncGroupName() {
        return ResManager.getLocaleString("自定义函数", "WfFunctionConfigUtils_3", "bos-wf-engine");
    }

    /**
     * 获取某一属性的函数类属性集合
     * 
     * @param currentProp 当前属性
     * @param filterMap 函数过滤参数集合
     * 
     * @return 函数集合
     */
    public static List<ExpressionProperty> getFuncPropsByCurProp(ExpressionProperty currentProp,
        Map<String, String> filterMap) {

        // 属性为空时，不具备任何函数
        if (currentProp == null) {
            // Returns null here rather than an empty list, so callers must handle both null and
            // empty results.
            return null;
        }

        // 当前属性生效范围
        Set<String> entityLevelScopes = getCurPropEntityLevels(currentProp);
        // 当前属性数据类型范围
        Set<String> entityDataTypes = getFuncDataType(currentProp);
        // The level set is never null for a non-null property, but the type set is null when the
        // control type, value type or expression is blank; in that case no function applies.
        if (entityLevelScopes == null || entityDataTypes == null || WfUtils.isEmptyForCollection(entityLevelScopes)
            || WfUtils.isEmptyForCollection(entityDataTypes)) {
            return null;
        }

        // 获取所有的函数属性
        List<ExpressionProperty> allFuncProps = ExpressionPropUtils.getFunctionProps();
        // 当前属性可以作用的函数集合
        List<ExpressionProperty> funcProps = new ArrayList<>(allFuncProps.size());
        if (WfUtils.isNotEmptyForCollection(allFuncProps)) {
            for (ExpressionProperty funcProp : allFuncProps) {
                // 过滤条件为filterF7时，不提供count函数
                if (WfFunctionConfigUtils.FUNCNUMBER_COUNT.equals(funcProp.getNumber()) && WfUtils.isNotEmptyForMap(filterMap)
                    && "filterF7".equals(filterMap.get("filter"))) {
                    continue;
                }
                // 格式为 生效范围_数据类型，如：allEntry_enumType
                String[] scopeAndType = funcProp.getEntityNumber().split("_");
                // Entity numbers with no underscore or with more than one underscore, such as
                // "all" or "a_b_c", are skipped.
                if (scopeAndType.length != 2) {
                    continue;
                }
                String funcEffectScope = scopeAndType[0];
                String funcDataType = scopeAndType[1];
                // 校验生效范围和数据类型
                if (StringUtils.isNotBlank(funcEffectScope) && StringUtils.isNotBlank(funcDataType)
                    && entityLevelScopes.contains(funcEffectScope)
                    && entityDataTypes.contains(funcDataType)) {
                    // 只保存允许的函数
                    funcProps.add(funcProp);
                }
            }
        }
        // When no function matches, the result is an empty list, not null.
        return funcProps;
    }

    /**
     * 获取当前属性的生效范围
     * 
     * @param currentProp 当前属性
     * 
     * @return 生效范围集合，属性为空时返回null
     */
    public static Set<String> getCurPropEntityLevels(ExpressionProperty currentProp) {
        // Stays null only when the property is null; otherwise "all" is always present.
        Set<String> entityLevelScopes = null;
        if (currentProp != null) {
            entityLevelScopes = new HashSet<>(3);
            // 主单据属性（默认支持作用于all）
            entityLevelScopes.add(EFFECTSCOPE_ALL);
            // 子单据属性
            int entryCount = currentProp.getEntryCount();
            String number = currentProp.getNumber();
            // A property counts as entry-level only if it has an entry path, a positive entry
            // count and a dotted number; otherwise it gets only the "all" scope.
            if (StringUtils.isNotBlank(currentProp.getEntryPath()) && entryCount > 0
                && StringUtils.isNotBlank(number) && number.contains(".")) {
                // 都可以作用的范围
                entityLevelScopes.add(EFFECTSCOPE_ALLENTRY);
                // 当前明细属性的层级范围
                entityLevelScopes.add(String.format("%s%s", EFFECTSCOPE_ENTRY, entryCount));
            }
        }
        return entityLevelScopes;
    }

    /**
     * 获取当前属性可用的函数数据类型
     * 
     * @param currentProp 当前属性
     * 
     * @return 数据类型集合，属性信息不完整时返回null
     */
    public static Set<String> getFuncDataType(ExpressionProperty currentProp) {
        // The property is dereferenced without a null check, so callers must pass a non-null
        // value; getFuncPropsByCurProp checks for null before calling.
        Set<String> funcDataTypes = null;
        // 数据类型
        String controlType = currentProp.getControlType();
        String valueType = currentProp.getValuetype();
        String expression = currentProp.getExpression();
        if (StringUtils.isNotBlank(controlType) && StringUtils.isNotBlank(valueType)
            && StringUtils.isNotBlank(expression)) {
            funcDataTypes = new HashSet<>(2);
            // 都可以作用的范围
            funcDataTypes.add(DATATYPE_ALLTYPE);
            // Control types other than these get only allType.
            switch (controlType) {
                // 数字类型
                case "number":
                case "decimal":
                    funcDataTypes.add(DATATYPE_NUMBERTYPE);
                    break;
                // 枚举类型
                case "enum":
                    // 排除布尔值，event事件，属性来自事件的属性值
                    if (!StringUtils.equals(VALUETYPE_BOOLEAN, valueType) && !expression.startsWith(PREFIXLOW_EVENT)
                        && !expression.startsWith(PREFIXUP_EVENT)) {
                        funcDataTypes.add(DATATYPE_ENUMTYPE);
                    }
                    break;
            }
        }
        return funcDataTypes;
    }

    /**
     * 构造函数属性的当前属性
     * 
     * @param func 函数属性
     */
    public static ExpressionProperty buildFuncExpressionProp(ExpressionProperty func) {
        ExpressionProperty funcProp = null;
        if (func != null) {
            // Copies only the function's configuration fields. Param, items, multiPropKey and
            // parseType stay unset until setFuncPropValues fills them from the aggregated
            // property.
            funcProp = new ExpressionProperty();
            // 使用集合函数属性中的配置信息，用于参数的设置
            funcProp.setEntityNumber(func.getEntityNumber());
            funcProp.setNumber(func.getNumber());
            funcProp.setControlType(func.getControlType());
            funcProp.setValuetype(func.getValuetype());
            funcProp.setComparetype(func.getComparetype());
            funcProp.setHasquotes(func.isHasquotes());
            funcProp.setType(func.getType());
        }
        return funcProp;
    }

    /**
     * 根据被集合函数的属性（当前属性）设置值，设置集合函数的属性值
     * 
     * @param funcProp 函数对象
     * @param expProp 被函数对象
     */
    public static void setFuncPropValues(ExpressionProperty funcProp, ExpressionProperty expProp) {
        if (funcProp != null && expProp != null) {
            String funcNumber = funcProp.getNumber();
            // "first" takes the full typing of the aggregated property, so its result is compared
            // and displayed like the original value. sum, max, min and avg take only the control
            // type, and any other number, such as count, keeps the function's own configuration.
            if (CollectionFunctionType.FIRST.getNumber().equals(funcNumber)) {
                funcProp.setControlType(expProp.getControlType());
                funcProp.setComparetype(expProp.getComparetype());
                funcProp.setValuetype(expProp.getValuetype());
                funcProp.setHasquotes(expProp.isHasquotes());
                funcProp.setEntityNumber(expProp.getEntityNumber());
                funcProp.setParam(expProp.getParam());
                funcProp.setItems(expProp.getItems());
                funcProp.setMultiPropKey(expProp.getMultiPropKey());
                funcProp.setParseType(expProp.getParseType());
            } else if (CollectionFunctionType.SUM.getNumber().equals(funcNumber)
                || CollectionFunctionType.MAX.getNumber().equals(funcNumber)
                || CollectionFunctionType.MIN.getNumber().equals(funcNumber)
                || CollectionFunctionType.AVG.getNumber().equals(funcNumber)) {
                funcProp.setControlType(expProp.getControlType());
            }
        }
    }

    /**
     * 根据函数类型获取不同类型的international后缀
     * 
     * @param funcNumber 函数类型
     */
    public static String getSubjectSuffixByFuncNumber(String funcNumber) {
        // Blank input returns an empty string, as does any unrecognized number in the default
        // branch.
        if (StringUtils.isBlank(funcNumber)) {
            return "";
        }

        switch (funcNumber) {
            // 枚举显示值
            case WfFunctionConfigUtils.FUNCNUMBER_ABSENUM:
                return ResManager.loadKDString("枚举显示值", "WfFunctionConfigUtils_4", "bos-wf-engine");
            // 首行值
            case WfFunctionConfigUtils.FUNCNUMBER_FIRST:
                return ResManager.loadKDString("首行值", "WfFunctionConfigUtils_5", "bos-wf-engine");
            // 合计值
            case WfFunctionConfigUtils.FUNCNUMBER_SUM:
                return ResManager.loadKDString("合计值", "WfFunctionConfigUtils_6", "bos-wf-engine");
            // 最小值
            case WfFunctionConfigUtils.FUNCNUMBER_MIN:
                return ResManager.loadKDString("最小值", "WfFunctionConfigUtils_7", "bos-wf-engine");
            // 最大值
            case WfFunctionConfigUtils.FUNCNUMBER_MAX:
                return ResManager.loadKDString("最大值", "WfFunctionConfigUtils_8", "bos-wf-engine");
            // 个数
            case WfFunctionConfigUtils.FUNCNUMBER_COUNT:
                return ResManager.loadKDString("个数", "WfFunctionConfigUtils_9", "bos-wf-engine");
            // 平均值
            case WfFunctionConfigUtils.FUNCNUMBER_AVG:
                return ResManager.loadKDString("平均值", "WfFunctionConfigUtils_10", "bos-wf-engine");
            default:
                return "";
        }
    }

    /**
     * 根据函数类型获取函数描述名称
     * 
     * @param funcNumber 函数类型
     */
    public static String getDescNameByFuncNumber(String funcNumber) {
        // absenum is answered locally; every other number, null included, is looked up through
        // CollectionFunctionType.
        return WfFunctionConfigUtils.FUNCNUMBER_ABSENUM.equals(funcNumber) ? WfFunctionConfigUtils.DESCNAME_ABSENUM
            : CollectionFunctionType.getDescNameByFuncNumber(funcNumber);
    }

    /**
     * 根据函数类型获取函数返回值类型
     * 
     * @param funcNumber 函数类型
     */
    public static String getReturnValTypeByFuncNumber(String funcNumber) {
        // absenum always returns "string"; other numbers take the return type defined by
        // CollectionFunctionType.
        return WfFunctionConfigUtils.FUNCNUMBER_ABSENUM.equals(funcNumber) ? WfFunctionConfigUtils.RETURNVALTYPE_ABSENUM
            : CollectionFunctionType.getReturnValTypeByFuncNumber(funcNumber);
    }

}
