package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;

/**
 * The languages the engine keeps its texts in.
 */
public class WfMultiLangUtils {

	private WfMultiLangUtils() {
	}

	/** The platform's languages, the default one included. */
	public static Lang[] getSupportLangs() {
		// Every constant of Lang.
		return Lang.values();
	}

	/** The text in the language, or the text's own current-language value when it has none there. */
	public static String getValueFromLocalString(ILocaleString text, String lang) {
		if (text == null) {
			return null;
		}
		String value = text.getItem(lang);
		// A null text gives null. A language with no value falls back to the text's
		// current-language value.
		return value != null ? value : text.getLocaleValue();
	}

	// -- task centre lists --
	/**
	 * The select item "expression alias" of a column of the entity's table (mainAlias): for a
	 * multi-language property the text of the query's language, read from the "_l" table joined
	 * as langAlias, or the table's own text when that language has none.
	 */
	public static String getGeneralLangSQL(String entityNumber, String mainAlias, String langAlias, String column, String alias, String property) {
		// A property the entity does not have is read as a plain column.
		IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(property);
		if (p != null && ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
			// With mainAlias "a", langAlias "b", column "fname" and alias "name", this gives
			// "COALESCE(b.fname, a.fname) name". The query must join the "_l" table as langAlias.
			return String.format("COALESCE(%s.%s, %s.%s) %s", langAlias, column, mainAlias, column, alias);
		}
		// For the same arguments this gives "a.fname name".
		return mainAlias + "." + column + " " + alias;
	}

	// -- no-code processes --
	/** The text as a multi-language value, in the current language. */
	public static ILocaleString getMultiLangValue(String text) {
		return WfUtils.getMultiLangValue(text);
	}
}
