/*
 * Converts a CollectionSerialize to a JSON array text and back, writing each property's value
 * under its name and rebuilding each row from the entity number stored with it. Reading looks
 * every property up in the entity's current metadata, so a row comes back only with the properties
 * that metadata still defines.
 */
package kd.bos.workflow.engine.history.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Binds a CollectionSerialize to JSON: an array with one object per row,
 * {"entity": its entity number, "values": {property: value}}, dates as epoch milliseconds and
 * multi-language texts as {language: text}. Read back, each row is an object of its entity again.
 */
public class CollectionBinder {

	/**
	 * Returns a new serializer on each call; it keeps no state.
	 */
	public DcJsonSerializer getDcJsonSerializer() {
		return new DcJsonSerializer();
	}

	public static class DcJsonSerializer {

		/**
		 * option is not read; collection must be a CollectionSerialize, otherwise the cast throws
		 * ClassCastException.
		 */
		public String serializeToString(Object collection, Object option) {
			JSONArray rows = new JSONArray();
			for (DynamicObject object : ((CollectionSerialize) collection).getDynamicObjects()) {
				JSONObject values = new JSONObject();
				for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
					Object value = object.get(property.getName());
					// Only a Date is converted; any other value, multi-language text included,
					// goes to fastjson as it is.
					values.put(property.getName(), value instanceof Date ? ((Date) value).getTime() : value);
				}
				JSONObject row = new JSONObject();
				row.put("entity", object.getDynamicObjectType().getName());
				row.put("values", values);
				rows.add(row);
			}
			return rows.toJSONString();
		}

		@SuppressWarnings("unchecked")
		public Object deserializeFromString(String json, Object option) {
			CollectionSerialize collection = new CollectionSerialize();
			for (Object item : JSON.parseArray(json)) {
				JSONObject row = (JSONObject) item;
				// The entity number written by serializeToString selects the metadata, so each row
				// is rebuilt with its own type.
				DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(row.getString("entity")));
				JSONObject values = row.getJSONObject("values");
				// Iterates the type's properties rather than the JSON keys: keys with no matching
				// property are dropped, and a property absent from the JSON is set to null.
				for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
					Object value = values.get(property.getName());
					// A stored number such as 86400000 becomes the Date one day after the epoch.
					if (value != null && Date.class.equals(property.getPropertyType())) {
						value = new Date(((Number) value).longValue());
					} else if (value != null && ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
						// The double cast only satisfies the compiler: the parsed JSONObject is
						// already a Map of language to text.
						value = LocaleString.fromMap((Map<String, String>) (Map<?, ?>) value);
					}
					object.set(property.getName(), value);
				}
				collection.getDynamicObjects().add(object);
			}
			return collection;
		}
	}
}
