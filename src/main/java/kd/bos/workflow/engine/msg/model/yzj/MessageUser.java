package kd.bos.workflow.engine.msg.model.yzj;

import kd.bos.workflow.engine.WfUtils;

/**
 * A receiver of a message and its address on the channel: the openId (a phone number or an email
 * address on sms and email), the encrypted openId where the channel gives one, and the
 * enterprise id (eid) on yunzhijia.
 */
public class MessageUser {

	private final Long userId;
	private final String openId;
	private final String eid;
	private String encryOpenId;

	/** third: the third-party account of the user, not kept. */
	public MessageUser(Long userId, String openId, String third, String eid) {
		this.userId = userId;
		this.openId = openId;
		this.eid = eid;
	}

	public Long getUserId() {
		return userId;
	}

	public String getOpenId() {
		return openId;
	}

	public String getEid() {
		return eid;
	}

	public String getEncryOpenId() {
		return encryOpenId;
	}

	public void setEncryOpenId(String encryOpenId) {
		this.encryOpenId = encryOpenId;
	}

	/** A user with an encrypted openId is addressed by it. */
	public boolean isCipher() {
		// Only a user given an encrypted openId through setEncryOpenId is addressed this way.
		return WfUtils.isNotEmpty(encryOpenId);
	}
}
