package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;

/**
 * The languages the engine keeps its texts in.
 */
public class WfMultiLangUtils {

	private WfMultiLangUtils() {
	}

	/** The platform's languages, the default one included. */
	public static Lang[] getSupportLangs() {
		return Lang.values();
	}

	/** The text in the language, or the text's own current-language value when it has none there. */
	public static String getValueFromLocalString(ILocaleString text, String lang) {
		if (text == null) {
			return null;
		}
		String value = text.getItem(lang);
		return value != null ? value : text.getLocaleValue();
	}
}
