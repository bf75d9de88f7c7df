package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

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

	/** Whether the text is a JSON object or array. */
	public static boolean isJSONFormat(String text) {
		return isNotEmpty(text) && (JSON.isValidObject(text) || JSON.isValidArray(text));
	}
}
