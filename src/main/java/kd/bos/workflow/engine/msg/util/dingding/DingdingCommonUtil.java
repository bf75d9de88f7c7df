package kd.bos.workflow.engine.msg.util.dingding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;

/**
 * Helpers of the dingding channel, shared by the other channels whose accounts are mapped to the
 * users (weixinqy, kingdee_sky, welink).
 */
public class DingdingCommonUtil {

	private DingdingCommonUtil() {
	}

	/**
	 * The users' accounts of one mapping type (2 dingding, 3 weixinqy/kingdee_sky, 4 welink), from
	 * the user mappings (bos_imapping); users without a mapping are left out.
	 */
	public static List<MessageUser> getOpenIds(List<Long> userIds, int imappingTypeId) {
		// Only mappings of the given type are read. A user with no such mapping is left out.
		QFilter[] filters = { new QFilter("userid", "in", userIds), new QFilter("typeid", "=", imappingTypeId) };
		List<MessageUser> users = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_imapping", "userid,openid,encryopenid", filters)) {
			// Users come in query order, not the order of userIds, with one entry for each mapping
			// row. third and eid are left null.
			MessageUser user = new MessageUser(row.getLong("userid"), row.getString("openid"), null, null);
			user.setEncryOpenId(row.getString("encryopenid"));
			users.add(user);
		}
		return users;
	}
}
