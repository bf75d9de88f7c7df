package kd.bos.workflow.engine.impl.clean.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A related entity of a clean configuration: its rows whose relation field holds a primary key of
 * the cleaned main rows go with them. One object of the configuration's relaConfig JSON array:
 * {"relaEntityNumber", "relaField", "logForm" (kept through LogORM), "relaTransferEntity"}.
 */
public class RelaCleanConfigParam {
	private final JSONObject config;

	public RelaCleanConfigParam(JSONObject config) {
		this.config = config;
	}

	public String getRelaEntityNumber() {
		return config.getString("relaEntityNumber");
	}

	public String getRelaField() {
		return config.getString("relaField");
	}

	/**
	 * A missing or null logForm reads as false.
	 */
	public boolean isLogForm() {
		return config.getBooleanValue("logForm");
	}

	public String getRelaTransferEntity() {
		return config.getString("relaTransferEntity");
	}

	public boolean hasMultiLang() {
		return hasMultiLang(getRelaEntityNumber());
	}

	/**
	 * The alias of the related entity's metadata serves as its table name.
	 */
	public String getTableName() {
		return EntityMetadataCache.getDataEntityType(getRelaEntityNumber()).getAlias();
	}

	/** Whether the entity keeps texts in a multi-language (_L) table. */
	static boolean hasMultiLang(String entityNumber) {
		for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
			if (ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
				return true;
			}
		}
		return false;
	}
}
