package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Small helpers shared by the engine.
 */
public class WfUtils {

	private WfUtils() {
	}

	public static boolean isEmpty(String str) {
		// A blank text such as "  " counts as empty.
		return str == null || str.trim().isEmpty();
	}

	/**
	 * Overloads are picked by static type. A Long passed as Object comes here, and 0 is then not
	 * empty. Only null and blank texts are empty here.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || (obj instanceof String && isEmpty((String) obj));
	}

	/** An id is empty when null or 0, the value of an unset long field. */
	public static boolean isEmpty(Long id) {
		// 0L and null both count as empty.
		return id == null || id == 0L;
	}

	public static boolean isNotEmpty(Long id) {
		return !isEmpty(id);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	public static boolean isEmptyForCollection(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmptyForCollection(Collection<?> collection) {
		return !isEmptyForCollection(collection);
	}

	public static boolean isEmptyForMap(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmptyForMap(Map<?, ?> map) {
		return !isEmptyForMap(map);
	}

	/** 按分隔符拆分字符串 */
	public static Collection<String> stringToStringCollection(String text, String separator) {
		Collection<String> result = new ArrayList<>();
		if (isEmpty(text)) {
			return result;
		}
		// The separator is a regular expression, so "|" must be escaped. Trailing empty items are
		// dropped: "a,b,," gives [a, b].
		for (String item : text.split(separator)) {
			result.add(item);
		}
		return result;
	}

	/** prefix后接以分隔符连接的各部分 */
	public static String strAppend(String prefix, String separator, String... parts) {
		// strAppend("wf_", "_", "a", "b") gives "wf_a_b". A null prefix becomes the text "null".
		return prefix + String.join(separator, parts);
	}

	public static String getExceptionStacktrace(Throwable e) {
		if (e == null) {
			// A null throwable gives "" instead of null.
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Whether the text is a JSON object or array. */
	public static boolean isJSONFormat(String text) {
		return isNotEmpty(text) && (JSON.isValidObject(text) || JSON.isValidArray(text));
	}

	public static String listToString(Collection<?> values, String separator) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			// The separator goes only between values, and a null value is written as "null". An
			// empty collection gives "".
			text.append(text.length() == 0 ? "" : separator).append(value);
		}
		return text.toString();
	}

	/** The values as SQL IN lists "(v1,v2,...)" of at most batchSize each; with quote, as quoted texts. */
	public static List<String> formatInQueryParam(List<Object> values, int batchSize, boolean quote) {
		List<String> groups = new ArrayList<>();
		// batchSize must be above zero. [1, 2, 3] with size 2 gives "(1,2)" and "(3)", and with
		// quote "('1','2')" and "('3')". A quote inside a value is doubled: O'Neil becomes
		// 'O''Neil'. Empty values give no groups.
		for (int from = 0; from < values.size(); from += batchSize) {
			StringBuilder group = new StringBuilder("(");
			for (Object value : values.subList(from, Math.min(values.size(), from + batchSize))) {
				group.append(group.length() == 1 ? "" : ",");
				group.append(quote ? "'" + String.valueOf(value).replace("'", "''") + "'" : String.valueOf(value));
			}
			groups.add(group.append(')').toString());
		}
		return groups;
	}

	/** Runs the workflow query, which ends with "in ", once per IN list, and gives the rows of all. */
	public static DataSet batchQueryByIn(String sql, List<String> inGroups, String algoKey, boolean flag) {
		// Binds no parameters besides the IN lists.
		return WfDBUtils.batchQueryByInWithParams(sql, inGroups, algoKey, null, flag);
	}

	/** The date in the user's time zone, which here is the server's. */
	public static Date getUserZoneDate(Date date) {
		// Returns a new Date with the same time, so changing it leaves the argument as it was.
		return date == null ? null : new Date(date.getTime());
	}

	public static String parseToUserZoneDateString(Date date) {
		// A new format on each call, since SimpleDateFormat must not be shared between threads.
		// The time is written on a 24-hour clock.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getUserZoneDate(date));
	}

	// -- jobs --
	public static Date now() {
		return new Date();
	}

	/** The request context as a map, which a job carries to run in the same context. */
	public static Map<String, Object> dumpRequestContext(RequestContext rc) {
		// Only these six values are carried into the job.
		Map<String, Object> context = new HashMap<>();
		context.put("accountId", rc.getAccountId());
		context.put("tenantId", rc.getTenantId());
		context.put("currUserId", rc.getCurrUserId());
		context.put("userName", rc.getUserName());
		context.put("lang", rc.getLang());
		context.put("traceId", rc.getTraceId());
		return context;
	}

	// -- trace logs and rule parsers --
	/** Whether the value's text is not empty. */
	public static boolean isNotEmptyString(Object obj) {
		// "0" is not empty, but a value whose text is blank is.
		return obj != null && isNotEmpty(obj.toString());
	}

	/** The bill's number (property billno), or null. */
	public static String getBillNo(DynamicObject bill) {
		// The property is checked first, so an entity without billno gives null.
		return bill != null && bill.containsProperty("billno") ? bill.getString("billno") : null;
	}

	/** The user (bos_user) with that id, its name in every language, or null. */
	public static User findUserById(Long userId) {
		DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter[] { new QFilter("id", "=", userId) });
		return user == null ? null : new User(user.getLocaleString("name"));
	}

	/**
	 * Calls the target's public method of that name and number of arguments; what the method throws
	 * is thrown on (a checked exception wrapped).
	 */
	public static Object invokeMethod(Object target, String methodName, Object... args) {
		// The first public method, inherited ones included, with that name and argument count.
		// Among overloads of the same count, the one taken follows getMethods' order, which is
		// unspecified. Argument types are not checked, so a mismatch throws
		// IllegalArgumentException from invoke.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// A runtime exception is rethrown as it is. Checked exceptions and Errors are
					// wrapped in IllegalStateException.
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Also thrown when the name exists, but only with another argument count.
		throw new IllegalArgumentException(target.getClass().getName() + " has no method " + methodName);
	}

	/** The name of the user (bos_user) with that id in every language, or null. */
	public static ILocaleString getUserName(Long userId) {
		User user = findUserById(userId);
		return user == null ? null : user.getName();
	}

	/** The text as a multi-language value, in the current language. */
	public static ILocaleString getMultiLangValue(String text) {
		return new LocaleString(text);
	}

	// -- running jobs and their messages --
	/** This server's host name, which marks the jobs it runs. */
	public static String getServerHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// When the host cannot be resolved, jobs are marked with "localhost".
			return "localhost";
		}
	}

	/** Whether jobs run at once on the caller's thread (wf.syncRun), not by their business lock; default no. */
	public static boolean isSyncRun() {
		// An unset value reads as "null", which is false. Only "true" in any case turns it on.
		return Boolean.parseBoolean(String.valueOf(WfConfigurationUtil.getConfigCenterVal("wf.syncRun")));
	}

	/** Whether the engine runs in testing mode (wf.testing); default no. */
	public static boolean isTesting() {
		return Boolean.parseBoolean(String.valueOf(WfConfigurationUtil.getConfigCenterVal("wf.testing")));
	}

	/** A text as it is; anything else, such as a map of texts by language, as JSON. */
	public static String mapToStr(Object value) {
		// Null stays null.
		return value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
	}

	public static boolean isJSONObject(String text) {
		return isNotEmpty(text) && JSON.isValidObject(text);
	}

	public static boolean isEmailChannel(String channel) {
		return "email".equals(channel);
	}

	public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
		// The business key is passed as the primary key and entityNumber as the entity to load.
		return BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
	}

	public static ILocaleString getPromptWordLocaleString(String text, String key, String project) {
		return new LocaleString(ResManager.loadKDString(text, key, project));
	}

	/**
	 * The URL of the bill on this server: the form of the URL setting ("formid"), else of the
	 * bill's entity, opened on the business key.
	 */
	public static String buildUrlInfo(DynamicObject bill, VariableScope scope, Map<String, Object> urlConfig, String businessKey) {
		Object formId = urlConfig.get("formid");
		// urlConfig must not be null. A blank formid falls back to the bill's entity. With neither
		// a formid nor a bill, the URL carries "formId=null".
		if (isEmpty(formId) && bill != null) {
			formId = bill.getDataEntityType().getName();
		}
		return RevProxyUtil.addSlash(UrlService.getDomainContextUrl()) + "index.html?formId=" + formId + "&pkId=" + businessKey;
	}

	/**
	 * The message's title and content from their templates, parsed in the scope: a plain template
	 * in the current language, a JSON one (a template by language) in each of its languages.
	 */
	public static void wrapMessageInfoMutil(String title, String content, VariableScope scope, MessageInfo messageInfo) {
		messageInfo.setMessageTitle(parseTemplates(title, scope));
		messageInfo.setMessageContent(parseTemplates(content, scope));
	}

	private static ILocaleString parseTemplates(String template, VariableScope scope) {
		LocaleString texts = new LocaleString();
		// The JSON object's keys are language names, and each value must be a string or the cast
		// fails. A JSON array, or anything else, is parsed as one plain template.
		if (isJSONObject(template)) {
			for (Map.Entry<String, Object> entry : JSON.parseObject(template).entrySet()) {
				texts.setItem(entry.getKey(), ExpressionCalculatorUtil.parseContent((String) entry.getValue(), null, scope, null, false));
			}
		} else {
			// Stored under the name of the request's current language.
			texts.setItem(RequestContext.get().getLang().name(), ExpressionCalculatorUtil.parseContent(template, null, scope, null, false));
		}
		return texts;
	}

	// -- task centre lists --
	/** A duration in hours, to two decimals, with the hour unit: 5,400,000 ms gives "1.50小时". */
	public static String formatTime(long millis) {
		// Locale.ROOT keeps "." as the decimal point whatever the default locale. 3,600,000 ms
		// gives "1.00小时".
		return String.format(java.util.Locale.ROOT, "%.2f", millis / 3600000.0) + ResManager.loadKDString("小时", "WfUtils_1", "bos-wf-engine");
	}

	// -- process runtime --
	/** The text cut to at most max characters. */
	public static String subStringForMax(String text, int max) {
		// Null passes through. A negative max throws from substring on any non-empty text.
		return text != null && text.length() > max ? text.substring(0, max) : text;
	}

	// -- finished processes --
	/** Runs the workflow statement once per parameter row, batchSize rows at a time. */
	public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
		WfDBUtils.executeBatch(sql, params, batchSize);
	}

	// -- no-code processes --
	public static boolean isEmptyForArrays(Object[] array) {
		return array == null || array.length == 0;
	}

	/** Whether the value is null or its text empty. */
	public static boolean isEmptyString(Object obj) {
		return !isNotEmptyString(obj);
	}

	/** n question marks joined by commas, the parameters of an IN list. */
	public static String getQuestionMarkList(int n) {
		// 3 gives "?,?,?", 0 gives "", and a negative n makes nCopies throw.
		return String.join(",", Collections.nCopies(n, "?"));
	}

	/** The key of a query's DataSet, named after its caller. */
	public static String createAlgoKey(String name) {
		// createAlgoKey("x") gives "kd.bos.workflow.x".
		return "kd.bos.workflow." + name;
	}

	/** The name of the bill entity (bos_entityobject) with that number, and that metadata id when given; null when none. */
	public static ILocaleString getEntityName(String entityNumber, String billId) {
		QFilter filter = new QFilter("number", "=", entityNumber);
		// A blank billId filters on the number alone.
		if (isNotEmpty(billId)) {
			filter = filter.and(new QFilter("id", "=", billId));
		}
		DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "name", new QFilter[] { filter });
		return entity == null ? null : new LocaleString(entity.getString("name"));
	}

	// -- overdue-task operations --
	/** Whether the value is a JSON object or array, or the text of one. */
	public static boolean isJSONFormat(Object value) {
		// && binds tighter than ||. A fastjson JSON value counts as it is, a string is parsed, and
		// any other object, such as a Map, does not count.
		return value instanceof JSON || value instanceof String && isJSONFormat((String) value);
	}
}
