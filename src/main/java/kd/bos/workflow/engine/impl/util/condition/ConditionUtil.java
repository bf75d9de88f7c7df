/*
 * Splits a condition into tokens once, then evaluates them by recursive descent from or() through
 * and(), not() and compare() down to operand(), so || binds loosest, then &&, then !, then a
 * single comparison. The cursor pos is the only state these levels share. Comparisons go through
 * apply(), equal() and order(), which compare numbers by value and everything else by text. Only
 * Boolean.TRUE counts as true, so any other result makes hasTrueCondition return false.
 */
package kd.bos.workflow.engine.impl.util.condition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.rule.ext.BSOrgParseImpl;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;
import kd.bos.workflow.engine.rule.ext.ProcUserNameParseImpl;
import kd.bos.workflow.engine.rule.ext.WfRoleParseImpl;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Evaluates the condition of a rule against an execution. A condition is a boolean expression:
 * numbers, 'texts' ('' for a quote), true, false, null, the execution's variables by name, and
 * calls of an extension parser by its name, the parse type of a property in the condition editor,
 * such as WfRoleParseImpl(applicant); the operators == != &gt; &gt;= &lt; &lt;=, in (one of a
 * collection or of a comma list), ! &amp;&amp; || and parentheses.
 */
public class ConditionUtil {

	private static final Log log = LogFactory.getLog(ConditionUtil.class);

	/**
	 * The alternatives are tried in order, so the two-character operators win over < > !. The word
	 * in is read as a name and recognised by compare().
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][\\w.]*|==|!=|>=|<=|&&|\\|\\||[()<>!])");

	/**
	 * Keyed by simple class name, the name a condition uses to call a parser.
	 */
	private static final Map<String, IExtExpressionParse> EXT_PARSERS = new HashMap<>();
	static {
		for (IExtExpressionParse parser : Arrays.asList(new WfRoleParseImpl(), new BSOrgParseImpl(), new ProcUserNameParseImpl())) {
			EXT_PARSERS.put(parser.getClass().getSimpleName(), parser);
		}
	}

	private ConditionUtil() {
	}

	/** The key of one condition instance: the activity and the kind of rule. */
	public static String getConInstKey(String activityId, String ruleType) {
		return activityId + "_" + ruleType;
	}

	/** Whether the condition holds; a condition it cannot read raises conditionParseError. */
	public static boolean hasTrueCondition(String condition, AgentExecution execution, String key) {
		boolean result = Boolean.TRUE.equals(new Evaluator(condition, execution).evaluate());
		log.info(String.format("condition[%s] %s: %s", key, condition, result));
		return result;
	}

	/** Reads and evaluates one condition, by recursive descent over its tokens. */
	private static final class Evaluator {
		private final String condition;
		private final AgentExecution execution;
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Evaluator(String condition, AgentExecution execution) {
			this.condition = condition;
			this.execution = execution;
			// Trimmed because the pattern eats only the blanks before a token, so trailing blanks
			// would be text that no token starts at.
			String text = condition.trim();
			Matcher m = TOKEN.matcher(text);
			for (int at = 0; at < text.length(); at = m.end()) {
				// A find that starts later than at means text was skipped, such as # in a # b, and
				// it is rejected at that offset.
				if (!m.find(at) || m.start() != at) {
					throw error("unexpected text at " + at);
				}
				tokens.add(m.group(1));
			}
		}

		Object evaluate() {
			Object value = or();
			if (pos < tokens.size()) {
				throw error("unexpected " + tokens.get(pos));
			}
			return value;
		}

		private Object or() {
			Object value = and();
			while (accept("||")) {
				Object right = and();
				// Both sides are evaluated before they are combined, so there is no short circuit:
				// a parser call on the right runs even when the left is already true.
				value = truth(value) || truth(right);
			}
			return value;
		}

		private Object and() {
			Object value = not();
			while (accept("&&")) {
				Object right = not();
				value = truth(value) && truth(right);
			}
			return value;
		}

		private Object not() {
			// A non-boolean operand negates to true, so !5 gives true.
			return accept("!") ? !truth(not()) : compare();
		}

		private Object compare() {
			Object left = operand();
			// Only one comparison is read per level: in a == b == c the second == is left over and
			// evaluate() rejects it.
			String op = pos < tokens.size() ? tokens.get(pos) : "";
			switch (op) {
				case "==":
				case "!=":
				case ">":
				case ">=":
				case "<":
				case "<=":
				case "in":
					pos++;
					return apply(op, left, operand());
				default:
					return left;
			}
		}

		private Object operand() {
			if (pos >= tokens.size()) {
				throw error("missing operand");
			}
			String token = tokens.get(pos++);
			char first = token.charAt(0);
			if (token.equals("(")) {
				Object value = or();
				expect(")");
				return value;
			} else if (Character.isDigit(first)) {
				// A number beyond long range raises NumberFormatException from Long.valueOf, not
				// conditionParseError.
				return token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
			} else if (first == '\'') {
				// Drops the outer quotes and halves doubled quotes, so 'it''s' gives it's.
				return token.substring(1, token.length() - 1).replace("''", "'");
			} else if (!Character.isLetter(first) && first != '_') {
				throw error("unexpected " + token);
			} else if (accept("(")) {
				IExtExpressionParse parser = EXT_PARSERS.get(token);
				if (parser == null) {
					throw error("unknown parser " + token);
				}
				Object param = or();
				expect(")");
				return parser.parseExpression(execution, param);
			}
			switch (token) {
				case "true":
					return Boolean.TRUE;
				case "false":
					return Boolean.FALSE;
				case "null":
					return null;
				default:
					return execution.getVariable(token);
			}
		}

		private boolean accept(String token) {
			if (pos < tokens.size() && tokens.get(pos).equals(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!accept(token)) {
				throw error("missing " + token);
			}
		}

		private KDException error(String reason) {
			return new KDException(WFErrorCode.conditionParseError(), condition + ": " + reason);
		}
	}

	private static boolean truth(Object value) {
		return Boolean.TRUE.equals(value);
	}

	private static Object apply(String op, Object left, Object right) {
		if ("in".equals(op)) {
			// A collection is searched as it is and null holds nothing. Any other value is split
			// on commas of its text without trimming, so 'a, b' holds ' b' but not 'b'.
			Collection<?> items = right instanceof Collection ? (Collection<?>) right
					: right == null ? Collections.emptyList() : Arrays.asList(right.toString().split(","));
			for (Object item : items) {
				if (equal(left, item)) {
					return true;
				}
			}
			return false;
		} else if ("==".equals(op) || "!=".equals(op)) {
			return equal(left, right) == "==".equals(op);
		} else if (left == null || right == null) {
			return false;
		}
		int c = order(left, right);
		return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
	}

	private static boolean equal(Object left, Object right) {
		// Two nulls are equal and null equals nothing else. Otherwise 1 == 1.0 holds by value, and
		// 1 == '1' holds by text.
		return left == null || right == null ? left == right : order(left, right) == 0;
	}

	/** Numbers by value, anything else by its text. */
	private static int order(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		}
		// Mixed types compare as text by char code: a variable holding the text 10 compared with
		// the number 9 compares '10' with '9', so > gives false.
		return left.toString().compareTo(right.toString());
	}
}
