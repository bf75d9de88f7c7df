package kd.bos.workflow.engine.impl.calculator;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Values and texts worked out from a bill and a variable scope. An expression ${name} (or {name},
 * the form the no-code code gives) names a property of the bill, a dotted path through its
 * references (a reference itself gives its id), or else a variable of the scope; proc.x names the
 * variable x of the scope. A multi-language value gives its text in the language of
 * params ("lang"), else in the current one.
 */
public class ExpressionCalculatorUtil {
	/**
	 * Matches "${name}" and "{name}"; the name runs to the first "}", e.g. "${ org.name }" gives "
	 * org.name ", which callers trim.
	 */
	private static final Pattern EXPRESSION = Pattern.compile("\\$?\\{([^}]+)}");
	private static final String PROC = "proc.";

	private ExpressionCalculatorUtil() {
	}

	/** The value of a whole expression "${name}"; any other text is its own value. */
	public static Object parseValue(DynamicObject data, VariableScope scope, String expression, Map<String, Object> params) {
		Matcher m = EXPRESSION.matcher(expression.trim());
		// Only a whole match is evaluated: "${a} x" comes back as the text itself.
		return m.matches() ? valueOf(data, scope, m.group(1).trim(), params) : expression;
	}

	/** The text with each ${name} in it replaced by its value (nothing for none); flag has no effect here. */
	public static String parseContent(String text, DynamicObject data, VariableScope scope, Map<String, Object> params, boolean flag) {
		if (text == null) {
			return null;
		}
		Matcher m = EXPRESSION.matcher(text);
		StringBuffer parsed = new StringBuffer();
		while (m.find()) {
			Object value = valueOf(data, scope, m.group(1).trim(), params);
			// quoteReplacement keeps "$" and "\" in a value from being read as group references.
			m.appendReplacement(parsed, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		return m.appendTail(parsed).toString();
	}

	/** The text with each ${name} in it replaced by its value on the bill and the task, in the language. */
	public static String contentParser(String text, String businessKey, String entityNumber, TaskEntity task, String lang, boolean flag) {
		return parseContent(text, WfUtils.findBusinessObject(businessKey, entityNumber), task, Collections.singletonMap("lang", lang), flag);
	}

	private static Object valueOf(DynamicObject data, VariableScope scope, String name, Map<String, Object> params) {
		Object value = null;
		if (name.startsWith(PROC)) {
			value = scope == null ? null : scope.getVariable(name.substring(PROC.length()));
		} else if (data != null && data.containsProperty(name.split("\\.")[0])) {
			// Only the first segment chooses the bill over the scope: with org on the bill,
			// "org.name" never falls back to a variable, even when name is missing.
			value = data;
			for (String part : name.split("\\.")) {
				// Once a part is missing the value stays null for the rest of the path.
				value = value instanceof DynamicObject && ((DynamicObject) value).containsProperty(part)
						? ((DynamicObject) value).get(part) : null;
			}
		} else if (scope != null) {
			value = scope.getVariable(name);
		}
		if (value instanceof ILocaleString) {
			Object lang = params == null ? null : params.get("lang");
			value = ((ILocaleString) value).getItem(lang == null ? RequestContext.get().getLang().name() : lang.toString());
		} else if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value;
	}
}
