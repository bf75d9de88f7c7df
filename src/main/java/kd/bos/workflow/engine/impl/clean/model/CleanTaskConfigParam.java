package kd.bos.workflow.engine.impl.clean.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/**
 * One clean configuration, a row of wf_cleandynamicconfig (T_WF_CLEANDYNAMICCONFIG): the main
 * entity it cleans, its clean mode ("immediate": as a process ends; "timing": on the schedule), the
 * cleaner class (the default one when blank) and how it cleans. The condition is a JSON array of
 * [property, compare type, value] filters that must all hold. The table and whether it has a
 * multi-language table come from the entity's metadata; the params are the progress kept in FPARAMS.
 */
public class CleanTaskConfigParam {
	private final DynamicObject config;
	/**
	 * Not final, because setParams swaps the progress map. FPARAMS itself is written by the
	 * calculator, not here.
	 */
	private Map<String, Object> params;

	public CleanTaskConfigParam(DynamicObject config, Map<String, Object> params) {
		this.config = config;
		this.params = params;
	}

	/**
	 * The primary key must be a Long; any other type throws ClassCastException.
	 */
	public Long getId() {
		return (Long) config.getPkValue();
	}

	public String getCleaner() {
		return config.getString("cleaner");
	}

	public String getMainEntityNumber() {
		return config.getString("entityNumber");
	}

	public String getCleanMoment() {
		return config.getString("cleanMode");
	}

	public String getDisposalType() {
		return config.getString("disposalType");
	}

	public String getTransferEntity() {
		return config.getString("transferEntity");
	}

	public String getCleanIndex() {
		return config.getString("cleanIndex");
	}

	public String getSeekFieldName() {
		return config.getString("seekField");
	}

	/**
	 * Reads entity metadata on every call; nothing is cached here.
	 */
	public boolean hasMultiLang() {
		return RelaCleanConfigParam.hasMultiLang(getMainEntityNumber());
	}

	public String getTableName() {
		// The alias from the entity's metadata serves as the table name.
		return EntityMetadataCache.getDataEntityType(getMainEntityNumber()).getAlias();
	}

	/**
	 * All triples are ANDed in array order, e.g. [["state","=","x"],["time","<",5]] gives state =
	 * x AND time < 5. A blank condition gives null, not an always-true filter.
	 */
	public QFilter getConditionFilters() {
		String condition = config.getString("condition");
		QFilter filter = null;
		if (WfUtils.isNotEmpty(condition)) {
			for (Object item : JSON.parseArray(condition)) {
				JSONArray triple = (JSONArray) item;
				// Only the first three elements are read. A non-array item throws
				// ClassCastException.
				QFilter one = new QFilter(triple.getString(0), triple.getString(1), triple.get(2));
				filter = filter == null ? one : filter.and(one);
			}
		}
		return filter;
	}

	public List<RelaCleanConfigParam> getRelaCleanConfigParams() {
		String relaConfig = config.getString("relaConfig");
		// A blank relaConfig gives null rather than an empty list, so callers must check for it.
		if (WfUtils.isEmpty(relaConfig)) {
			return null;
		}
		List<RelaCleanConfigParam> relaParams = new ArrayList<>();
		for (Object item : JSON.parseArray(relaConfig)) {
			relaParams.add(new RelaCleanConfigParam((JSONObject) item));
		}
		return relaParams;
	}

	public int getRetentionTime() {
		return intOf("retentionTime");
	}

	public int getLimitQuantity() {
		return intOf("limitQuantity");
	}

	public int getStepLimitQuantity() {
		return intOf("stepLimitQuantity");
	}

	public int getStepLength() {
		return intOf("stepLength");
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/** A number not set is 0, which the cleaners read as "use the default". */
	private int intOf(String property) {
		Object value = config.get(property);
		// Any Number is truncated to int, e.g. a stored 3.7 reads as 3. A non-number throws
		// ClassCastException.
		return value == null ? 0 : ((Number) value).intValue();
	}
}
