/*
 * Checks which aggregate functions WfFunctionConfigUtils offers for an expression property, and
 * the number, description, return type and copied values it gives each function. Properties are
 * built from a number, entry path, entry count, control type and value type, with the expression
 * set equal to the number. The functions helper maps the returned list to function numbers,
 * passing either no map or a map with a single filter key.
 */
package kd.bos.workflow.engine.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

class WfFunctionConfigUtilsTest {

	private static ExpressionProperty prop(String number, String entryPath, int entryCount, String controlType, String valueType) {
		ExpressionProperty p = new ExpressionProperty();
		p.setNumber(number);
		p.setEntryPath(entryPath);
		p.setEntryCount(entryCount);
		p.setControlType(controlType);
		p.setValuetype(valueType);
		p.setExpression(number);
		return p;
	}

	private static List<String> functions(ExpressionProperty p, String filter) {
		List<ExpressionProperty> funcs = WfFunctionConfigUtils.getFuncPropsByCurProp(p,
				filter == null ? null : Collections.singletonMap("filter", filter));
		// A null result stays null, so the test can tell "no functions" apart from an empty list.
		return funcs == null ? null : funcs.stream().map(ExpressionProperty::getNumber).collect(Collectors.toList());
	}

	@Test
	void functionsFollowThePropertysLevelAndType() {
		ExpressionProperty amount = prop("entryentity.amount", "entryentity", 1, "decimal", "number");
		// A numeric field in an entry gets all six functions; the filterF7 filter drops count and
		// keeps the rest in the same order.
		assertEquals(Arrays.asList("first", "sum", "max", "min", "count", "avg"), functions(amount, null));
		assertEquals(Arrays.asList("first", "sum", "max", "min", "avg"), functions(amount, "filterF7"));
		// A text field in an entry gets only first and count.
		assertEquals(Arrays.asList("first", "count"), functions(prop("entryentity.name", "entryentity", 1, "text", "string"), null));
		// Header enum fields differ: billstatus gets absenum, while event.status and a boolean
		// enum get an empty list, and a field with no control type gets null.
		assertEquals(Arrays.asList("absenum"), functions(prop("billstatus", null, 0, "enum", "string"), null));
		assertEquals(Collections.emptyList(), functions(prop("event.status", null, 0, "enum", "string"), null));
		assertEquals(Collections.emptyList(), functions(prop("ispass", null, 0, "enum", "boolean"), null));
		assertNull(functions(prop("billno", null, 0, null, "string"), null));
	}

	@Test
	void eachFunctionHasItsNameDescriptionAndReturnType() {
		assertEquals("\u5408\u8ba1\u503c", WfFunctionConfigUtils.getSubjectSuffixByFuncNumber("sum"));
		assertEquals("sum(number[])", WfFunctionConfigUtils.getDescNameByFuncNumber("sum"));
		assertEquals("number", WfFunctionConfigUtils.getReturnValTypeByFuncNumber("sum"));
		assertEquals("absenum(obj[])", WfFunctionConfigUtils.getDescNameByFuncNumber("absenum"));
		assertEquals("string", WfFunctionConfigUtils.getReturnValTypeByFuncNumber("absenum"));

		// Builds a function property from the first configured function, then copies the field's
		// entity number and control type into it.
		ExpressionProperty first = WfFunctionConfigUtils.buildFuncExpressionProp(ExpressionPropUtils.getFunctionProps().get(0));
		ExpressionProperty amount = prop("entryentity.amount", "entryentity", 1, "decimal", "number");
		amount.setEntityNumber("bill");
		WfFunctionConfigUtils.setFuncPropValues(first, amount);
		assertEquals("bill", first.getEntityNumber());
		assertEquals("decimal", first.getControlType());
	}
}
