package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.List;

import de.odysseus.el.function.collection.CollectionFunctionType;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * Helpers for the properties of the condition editor.
 */
public class ExpressionPropUtils {

	private ExpressionPropUtils() {
	}

	/**
	 * The functions a property can be wrapped in. Each function's entity number is its effect scope
	 * and data type, "scope_type": the collection functions act on entry rows, the numeric ones only
	 * on numbers, and absenum on enum fields of any level.
	 */
	public static List<ExpressionProperty> getFunctionProps() {
		List<ExpressionProperty> props = new ArrayList<>();
		for (CollectionFunctionType func : CollectionFunctionType.values()) {
			// COUNT returns a number but is offered for fields of all types. The other functions
			// that return a number are offered only for number fields.
			boolean numeric = "number".equals(func.getReturnValType()) && func != CollectionFunctionType.COUNT;
			// A numeric function's entity number is, for example, EFFECTSCOPE_ALLENTRY + "_" +
			// DATATYPE_NUMBERTYPE. There is one property per collection function, in enum order.
			props.add(functionProp(func.getNumber(), WfFunctionConfigUtils.EFFECTSCOPE_ALLENTRY + "_"
					+ (numeric ? WfFunctionConfigUtils.DATATYPE_NUMBERTYPE : WfFunctionConfigUtils.DATATYPE_ALLTYPE),
					WfFunctionConfigUtils.FUNCGROUP_COLLECTION));
		}
		// absenum comes last, after the collection functions, with the "all" scope and the enum
		// group.
		props.add(functionProp(WfFunctionConfigUtils.FUNCNUMBER_ABSENUM, WfFunctionConfigUtils.EFFECTSCOPE_ALL + "_"
				+ WfFunctionConfigUtils.DATATYPE_ENUMTYPE, WfFunctionConfigUtils.FUNCGROUP_ENUM));
		return props;
	}

	/** Whether an expression of the type gives a date without a time of day (a date field's value). */
	public static boolean isExpressionDateType(String expressionType) {
		// Only the exact text "DateField" counts. Null and any other type give false.
		return "DateField".equals(expressionType);
	}

	private static ExpressionProperty functionProp(String number, String scopeAndType, String group) {
		ExpressionProperty prop = new ExpressionProperty();
		prop.setNumber(number);
		prop.setEntityNumber(scopeAndType);
		prop.setType(WfFunctionConfigUtils.FUNCTION);
		prop.setParam(group);
		return prop;
	}
}
