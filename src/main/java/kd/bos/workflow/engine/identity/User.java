package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A user as the engine sees one.
 */
public class User {
	/**
	 * Multi-language, so the name shown depends on the reader's language.
	 */
	private final ILocaleString name;

	public User(ILocaleString name) {
		this.name = name;
	}

	public ILocaleString getName() {
		return name;
	}
}
