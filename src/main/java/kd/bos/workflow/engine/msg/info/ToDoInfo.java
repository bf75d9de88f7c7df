/*
 * Carries a to-do's channel type, receivers, link, content and a raw params map to a channel
 * handler; toString leaves content and params out.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A to-do handed to a message channel: its receivers, its link and its content.
 */
public class ToDoInfo {

	private String notifyType;
	/**
	 * Starts as an empty list, but setUserIds stores whatever it is given, null included.
	 */
	private List<Long> userIds = new ArrayList<>();
	private String url;
	private ILocaleString content;
	/**
	 * Untyped, so any keys fit, such as the taskId the engine adds. getParams returns this same
	 * map, so puts through it change this to-do.
	 */
	@SuppressWarnings("rawtypes")
	private Map params = new HashMap<>();

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ILocaleString getContent() {
		return content;
	}

	public void setContent(ILocaleString content) {
		this.content = content;
	}

	@SuppressWarnings("rawtypes")
	public Map getParams() {
		return params;
	}

	@Override
	public String toString() {
		return String.format("ToDoInfo[notifyType=%s, userIds=%s, url=%s]", notifyType, userIds, url);
	}
}
