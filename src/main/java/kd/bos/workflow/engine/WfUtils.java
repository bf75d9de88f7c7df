package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Small helpers shared by the engine.
 */
public class WfUtils {

	private WfUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isEmpty(Object obj) {
		return obj == null || (obj instanceof String && isEmpty((String) obj));
	}

	/** An id is empty when null or 0, the value of an unset long field. */
	public static boolean isEmpty(Long id) {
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

	/** 按分隔符拆分字符串 */
	public static Collection<String> stringToStringCollection(String text, String separator) {
		Collection<String> result = new ArrayList<>();
		if (isEmpty(text)) {
			return result;
		}
		for (String item : text.split(separator)) {
			result.add(item);
		}
		return result;
	}

	/** prefix后接以分隔符连接的各部分 */
	public static String strAppend(String prefix, String separator, String... parts) {
		return prefix + String.join(separator, parts);
	}

	public static String getExceptionStacktrace(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	// -- jobs --
	public static Date now() {
		return new Date();
	}

	/** The request context as a map, which a job carries to run in the same context. */
	public static Map<String, Object> dumpRequestContext(RequestContext rc) {
		Map<String, Object> context = new HashMap<>();
		context.put("accountId", rc.getAccountId());
		context.put("tenantId", rc.getTenantId());
		context.put("currUserId", rc.getCurrUserId());
		context.put("userName", rc.getUserName());
		context.put("lang", rc.getLang());
		context.put("traceId", rc.getTraceId());
		return context;
	}

	public static String listToString(List<String> list, String separator) {
		return String.join(separator, list);
	}
}
