package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum constant's text with its resource key, so the text is loaded in the language in
 * force when it is read.
 */
public class MultiLangEnumBridge {
	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	/**
	 * Loaded again on every call, so the text is in the language of the request reading it. It is
	 * never cached here.
	 */
	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}

	/**
	 * The resource as a multi-language value, instead of the text of one language.
	 */
	public ILocaleString toLocaleString() {
		return ResManager.getLocaleString(description, resourceID, systemType);
	}

	public String getDescription() {
		return description;
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getSystemType() {
		return systemType;
	}
}
