package kd.bos.workflow.engine.identity;

/**
 * What a list shows of a user besides the name: the avatar's URL.
 */
public class UserInfo {
	/**
	 * Set once; this class neither changes nor checks it.
	 */
	private final String imgUrl;

	public UserInfo(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
