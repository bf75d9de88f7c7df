package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;

/**
 * Turns a message-centre filter scheme's conditions and a sort into SQL for the task-centre
 * queries. Each form field becomes the column ProcessDataCollectorCmd maps it to for the list:
 * a to-handle column ("c.fcreatedate") as it is; an entity's property ("wf_hicomment.billno") as
 * the column of that entity's table alias in the queries (a for wf_task, d for wf_hicomment, e for
 * wf_taskhandlelog), or of its language table's alias (b for a, otherwise the alias and "l") for
 * a multi-language property. A condition on a field the list does not map is left out.
 */
public class WorkflowFormService {

	/**
	 * Only these entities' properties are looked up in metadata; any other mapped value is used as
	 * the column text itself.
	 */
	private static final Map<String, String> ENTITY_ALIASES = new HashMap<>();
	static {
		ENTITY_ALIASES.put("wf_task", "a");
		ENTITY_ALIASES.put("wf_hicomment", "d");
		ENTITY_ALIASES.put("wf_taskhandlelog", "e");
	}

	public static WorkflowFormService create() {
		return new WorkflowFormService();
	}

	/**
	 * {" AND condition AND ...": parameters} for a to-handle list (nothing when no condition maps);
	 * formId is the form the scheme filters, whose bill fields the task may carry. Without
	 * withAnd the first condition comes without its " AND ".
	 */
	public Map<String, List<Object>> buildToHandleFilter(String queryType, String formId, List<QFilter> filters, boolean withAnd,
			boolean isFormCount) {
		return buildFilter(mapping(queryType, isFormCount, formId), filters, withAnd);
	}

	/** As buildToHandleFilter, for a handled list. */
	public Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters, boolean isFormCount) {
		// A handled list has no bill form, so the bill entity is empty and every condition, the
		// first included, gets its " AND ".
		return buildFilter(mapping(queryType, isFormCount, ""), filters, true);
	}

	/** "createdate desc,name" as the list's columns, "c.fcreatedate desc,b.fname". */
	public String buildOrderByToSql(String queryType, String sortFields) {
		Map<String, String> mapping = mapping(queryType, false, "");
		List<String> items = new ArrayList<>();
		// Each item is "field [direction]", e.g. "createdate desc". An item whose field the list
		// does not map is dropped, and only the second word is kept as the direction.
		for (String item : sortFields.split(",")) {
			String[] words = item.trim().split("\\s+");
			String column = column(mapping.get(words[0]));
			if (column != null) {
				items.add(words.length > 1 ? column + " " + words[1] : column);
			}
		}
		return String.join(",", items);
	}

	private static Map<String, String> mapping(String queryType, boolean isFormCount, String billEntity) {
		// The anonymous subclass only reaches getFilterFieldsMapping; the command itself is never
		// executed here.
		return new ProcessDataCollectorCmd<Object>() {
			private static final long serialVersionUID = 1L;

			Map<String, String> fields() {
				return getFilterFieldsMapping(queryType, isFormCount, billEntity);
			}
		}.fields();
	}

	private static Map<String, List<Object>> buildFilter(Map<String, String> mapping, List<QFilter> filters, boolean withAnd) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (QFilter filter : filters) {
			// Values are collected apart, so a condition dropped for an unmapped joined filter
			// adds no parameters.
			List<Object> values = new ArrayList<>();
			String condition = condition(filter, mapping, values);
			if (condition != null) {
				// " AND " goes before every condition but the first, and before the first too when
				// withAnd.
				sql.append(sql.length() > 0 || withAnd ? " AND " : "").append(condition);
				params.addAll(values);
			}
		}
		// Nothing mapped gives an empty map rather than an empty clause.
		return sql.length() == 0 ? new HashMap<>() : Collections.singletonMap(sql.toString(), params);
	}

	/** The filter and the ones joined to it as SQL, or null when one of their fields is not mapped. */
	private static String condition(QFilter f, Map<String, String> mapping, List<Object> params) {
		String column = column(mapping.get(f.getProperty()));
		if (column == null) {
			return null;
		}
		// Normalised so "NOT  IN" and "not in" compare alike; the operator is written back
		// upper-case.
		String cp = f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		Object value = f.getValue();
		String s;
		// Operators ending in "null" take no parameter; anything but exactly "is null" becomes IS
		// NOT NULL.
		if (cp.endsWith("null")) {
			s = column + ("is null".equals(cp) ? " IS NULL" : " IS NOT NULL");
		} else if (cp.endsWith("in")) {
			List<?> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			params.addAll(values);
			// IN () cannot be written, so an empty "in" matches nothing and an empty "not in"
			// matches everything.
			s = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1")
					: column + " " + cp.toUpperCase(Locale.ROOT) + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
		} else {
			params.add(value);
			s = column + " " + cp.toUpperCase(Locale.ROOT) + " ?";
		}
		// Joined filters fold left: A, op1 B, op2 C gives ((A) op1 (B)) op2 (C), so precedence
		// follows the join order.
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			String joined = condition(nest.getFilter(), mapping, params);
			// One unmapped joined filter drops the whole condition, not just its part.
			if (joined == null) {
				return null;
			}
			s = "(" + s + ") " + nest.getOp() + " (" + joined + ")";
		}
		return "(" + s + ")";
	}

	private static String column(String field) {
		if (field == null) {
			return null;
		}
		// Splits at the first dot only. "c.fcreatedate" names no known entity and stays as
		// written.
		String[] parts = field.trim().split("\\.", 2);
		String alias = ENTITY_ALIASES.get(parts[0]);
		if (alias == null) {
			return field.trim();
		}
		// A property the entity lacks maps to no column, which drops the condition or sort item.
		IDataEntityProperty p = EntityMetadataCache.getDataEntityType(parts[0]).getProperty(parts[1]);
		if (p == null) {
			return null;
		}
		boolean multiLang = ILocaleString.class.isAssignableFrom(p.getPropertyType());
		// wf_task's language table is b; the others add "l", so a multi-language wf_hicomment
		// property gives dl plus the property's column alias.
		return (multiLang ? ("a".equals(alias) ? "b" : alias + "l") : alias) + "." + p.getAlias();
	}
}
