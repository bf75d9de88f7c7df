package kd.bos.workflow.engine;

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
}
