package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A message handed to a message channel. Its params hold the records of the send: userFilter
 * (the users filtered out, by reason) and successSendUser (who got it); useCipher asks for the
 * users' encrypted openIds.
 */
public class MessageInfo implements Cloneable {

	private Long id;
	private String notifyType;
	private String source;
	private List<Long> userIds = new ArrayList<>();
	private String mobContentUrl;
	private ILocaleString messageContent;
	private Map<String, Object> params = new HashMap<>();
	// what the business-event centre's messages carry
	private String type;
	private String contentUrl;
	private ILocaleString messageTitle;
	private ILocaleString messageTag;
	private boolean signleEmail;
	private String entityNumber;

	public MessageInfo() {
		// Every message starts with empty records. Copies made by clone write into these same
		// objects.
		params.put("userFilter", new HashMap<String, Object>());
		params.put("successSendUser", new ArrayList<Object>());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		// The list given is held as is, and may be null.
		this.userIds = userIds;
	}

	public String getMobContentUrl() {
		return mobContentUrl;
	}

	public void setMobContentUrl(String mobContentUrl) {
		this.mobContentUrl = mobContentUrl;
	}

	public ILocaleString getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(ILocaleString messageContent) {
		this.messageContent = messageContent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public ILocaleString getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(ILocaleString messageTitle) {
		this.messageTitle = messageTitle;
	}

	public ILocaleString getMessageTag() {
		return messageTag;
	}

	public void setMessageTag(ILocaleString messageTag) {
		this.messageTag = messageTag;
	}

	/** Whether an e-mail goes to each receiver alone. */
	public boolean isSignleEmail() {
		return signleEmail;
	}

	public void setSignleEmail(boolean signleEmail) {
		this.signleEmail = signleEmail;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/** A copy sharing this message's params, so what is recorded on the copy is kept here too. */
	@Override
	public MessageInfo clone() {
		try {
			// Shallow copy: params, userIds and the locale strings are shared. A copy given a new
			// userIds list leaves this message's list untouched, but adding to the copy's existing
			// list changes it here too.
			return (MessageInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Content, title and params are left out.
		return String.format("MessageInfo[id=%s, notifyType=%s, source=%s, userIds=%s, mobContentUrl=%s]", id,
				notifyType, source, userIds, mobContentUrl);
	}
}
